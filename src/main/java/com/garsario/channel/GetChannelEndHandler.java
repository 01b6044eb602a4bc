/*
 * Handles the end of a channel fetch for SmsPayCanvas. On result 0 it works out the fee units,
 * saves the channel info and moves the canvas to state 2; results 1–3 move state 0 to 1.
 */
package com.garsario.channel;

final class GetChannelEndHandler implements GetChannelListener {
	
	private SmsPayCanvas payCanvas;
	
	GetChannelEndHandler(SmsPayCanvas payCanvas) {
		this.payCanvas = payCanvas;
	}
	/**
	 * 渠道获取结束时的处理
	 * 0:计算计费单位数并保存渠道信息,页面状态切换为2
	 * 1,2,3:页面状态为0时切换为1
	 */
	public final void onGetChannelEnd(byte result) {
		SmsPayCanvas.handleChannelEnd(payCanvas,result);
		switch(result) {
		case 0:
			// Integer division, for example amount 500 with fee 200 gives 2 units; amount 100 with
			// fee 200 gives 0, which the next line raises to 1.
			SmsPayCanvas.units =	SmsPayCanvas.amount / SmsPayCanvas.channelInfo.getFeeAmount();
			SmsPayCanvas.units = SmsPayCanvas.units <= 0 ? 1 : SmsPayCanvas.units ;
			RmsStore.setFlag("RMS_LT_SMS",1);
			// Units already covered, taken from the current cost recorded for the billing point
			// that sendSMS stored.
			SmsPayCanvas.paidUnits = LTSMS.getCurCost(LTSMS.channelId) / SmsPayCanvas.channelInfo.getFeeAmount();
			RmsStore.saveChannelInfo(SmsPayCanvas.channelInfo);
			payCanvas.state = 2;
			break;
		case 1:
		case 2:
		case 3:
			if(payCanvas.state == 0)
				payCanvas.state = 1;
			break;
		default:
			break;
		}
	}
}
