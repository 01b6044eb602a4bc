/*
 * Holds one billing channel's settings (service number, service code, tip text, fee amount, status
 * code and fee flag) for a supplier, game and channel ID, and fills them from one of three
 * sources. fetchChannel first tries the record stored by RmsStore, then the bundled fee.bin
 * resource, then up to three HTTP requests. Every source writes the same fields, so the getters
 * return whatever the last successful source set. loadFromResource also sets needsRefresh, and
 * that flag decides whether fetchChannel goes on to the network.
 */
package com.garsario.channel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ChannelInfo {
	private String channelId;
	private String supplierId;
	private String gameId;
	/**
	 * Set from the first boolean of fee.bin; true means the resource carries no fee fields, only a
	 * channel ID.
	 */
	private boolean needsRefresh;
	private String serviceNumber;
	private String serviceCode;
	private String tipText;
	private int feeAmount;
	private String statusCode;
	private boolean feeEnabled;
	/**
	 * Starting at 0 keeps isPaidRecently false until some source sets a time; the value is also
	 * sent to the server as the oid parameter.
	 */
	private long paidTime = 0;
	private long queryTime;
	
	public ChannelInfo() {
		super();
	}
	public ChannelInfo(String channelId, String supplierId, String gameId) {
		super();
		this.channelId = channelId;
		this.supplierId = supplierId;
		this.gameId = gameId;
	}

	/**
	 * 记录时间是否在当前时间之前的24小时以内
	 */
	final boolean isPaidRecently() {
		// A paidTime in the future gives false. The limit is 86,400,000 ms: a record 1,000 ms old
		// passes, one 86,400,001 ms old does not.
		return System.currentTimeMillis() > paidTime && System.currentTimeMillis() - paidTime <= 24 * 60 * 60 * 1000;
	}
	
	/**
	 * 向服务器请求时重试3次,当第三次依然不能获取到则返回false
	 */
	final boolean fetchChannel(boolean forceFresh,boolean ignoreCache,boolean ignoreStatic) {
		ChannelInfo info;
		// Only the fee fields and times are copied from the stored record; channelId, supplierId
		// and gameId keep this instance's values.
		if(!ignoreCache && (info = RmsStore.loadChannelInfo()) != null && info.isPaidRecently()) {
			serviceNumber = info.serviceNumber;
			serviceCode = info.serviceCode;
			tipText = info.tipText;
			statusCode = info.statusCode;
			feeAmount = info.feeAmount;
			feeEnabled = info.feeEnabled;
			paidTime = info.paidTime;
			queryTime = info.queryTime;
			return true;
		}
		// loadFromResource runs even when the network is used afterwards, so it may already have
		// replaced channelId before the request is built.
		if(!ignoreStatic) {
			loadFromResource();
			if(!needsRefresh)
				return true;
		}
		// forceFresh reaches HttpRequest as its third argument. A SecurityException thrown by
		// requestFromServer leaves this loop at once, without further tries.
		for(int i = 0 ; i < 3; i++) {
			if(requestFromServer(forceFresh)) 
				return true;
		}
		return false;
	}
	/**
	 * 出现异常时,返回false
	 */
	private boolean requestFromServer(boolean blockNonWifi) {
		StringBuffer buffer =  new StringBuffer();
		buffer.append("supcpid=");
		buffer.append(supplierId);
		buffer.append("&gameid=");
		buffer.append(gameId);
		buffer.append("&channelid=");
		buffer.append(channelId);
		buffer.append("&oid=");
		buffer.append(paidTime);
		HttpRequest request;
		String phoneId = null;
		try {
			// phoneid is appended only when this system property is non-null; any exception is
			// printed and the request goes ahead without it.
			phoneId = System.getProperty("wireless.messaging.sms.smsc");
			if(phoneId != null) {
				buffer.append("&phoneid=");
				buffer.append(phoneId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean wifiRequired = true;
		try {
			byte[] result = (request = new HttpRequest("http://data.sms-channel.example/wlist.php", wifiRequired, blockNonWifi, buffer.toString())).send();
			if(result == null || result.length == 0)
				return false;
			// The reply is six '|'-separated fields: status|number|code|flag|amount|tip. For
			// example, "1|N|C|0|200|hi" gives statusCode "1", feeEnabled true (flag "0"),
			// feeAmount 200 and tipText "hi". If a '|' is missing, substring throws; the exception
			// is caught and false is returned, but fields parsed before the failure keep their new
			// values.
			String hateList = new String(result,"UTF-8");
			int start = 0;
			int end = hateList.indexOf("|", start);
			statusCode = hateList.substring(start,end);
			start = end + 1;
			end = hateList.indexOf("|",start);
			serviceNumber = hateList.substring(start,end);
			start = end + 1;
			end = hateList.indexOf("|",start);
			serviceCode = hateList.substring(start,end);
			start = end + 1;
			end = hateList.indexOf("|",start);
			feeEnabled = "0".equals(hateList.substring(start,end));
			start = end + 1;
			end = hateList.indexOf("|",start);
			feeAmount = Integer.parseInt(hateList.substring(start,end));
			start = end + 1;
			end = hateList.length();
			tipText = hateList.substring(start,end);
			return true;
		}catch(SecurityException e) {
			// Rethrown rather than swallowed, so the caller sees it and the retry loop stops.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;
	}
	
	final void loadFromResource() {
		// The reads below must follow the resource's layout: boolean needsRefresh; if false, then
		// boolean, UTF code, UTF number, UTF tip and int fee; finally, in every case, a UTF
		// channel ID.
		InputStream is = ChannelInfo.class.getResourceAsStream("/com/garsario/channel/bin/fee.bin");
		
		DataInputStream dis = new DataInputStream(is);
		try {
			needsRefresh = dis.readBoolean();
			if(!needsRefresh) {
				feeEnabled = dis.readBoolean();
				serviceCode = dis.readUTF();
				serviceNumber = dis.readUTF();
				tipText = dis.readUTF();
				feeAmount = dis.readInt();
				// Bundled values count as freshly paid, with status "1", so a later isPaidRecently
				// check on this data passes.
				paidTime = System.currentTimeMillis();
				statusCode = "1";
			}
			channelId = dis.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final String getServiceCode() {
		return serviceCode;
	}

	public final String getServiceNumber() {
		return serviceNumber;
	}

	public final String getTipText() {
		return tipText;
	}

	public final int getFeeAmount() {
		return feeAmount;
	}

	public final boolean isFeeEnabled() {
		return feeEnabled;
	}

	public final void setFeeEnabled(boolean feeEnabled) {
		this.feeEnabled = feeEnabled;
	}

	public final boolean isRefreshNeeded() {
		return needsRefresh;
	}

	/**
	 * @param serviceNumber the serviceNumber to set
	 */
	public final void setServiceNumber(String serviceNumber) {
		this.serviceNumber = serviceNumber;
	}

	/**
	 * @param serviceCode the serviceCode to set
	 */
	public final void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * @param feeAmount the feeAmount to set
	 */
	public final void setFeeAmount(int feeAmount) {
		this.feeAmount = feeAmount;
	}

	/**
	 * @param tipText the tipText to set
	 */
	public final void setTipText(String tipText) {
		this.tipText = tipText;
	}

	/**
	 * @param paidTime the paidTime to set
	 */
	public final void setPaidTime(long paidTime) {
		this.paidTime = paidTime;
	}

	/**
	 * @return the queryTime
	 */
	public final long getQueryTime() {
		return queryTime;
	}

	/**
	 * @param queryTime the queryTime to set
	 */
	public final void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}

	/**
	 * @return the statusCode
	 */
	public final String getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public final void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the channelId
	 */
	public final String getChannelId() {
		return channelId;
	}

	/**
	 * @return the supplierId
	 */
	public final String getSupplierId() {
		return supplierId;
	}

	/**
	 * @return the gameId
	 */
	public final String getGameId() {
		return gameId;
	}
}
