/*
 * Runs an in-game purchase flow paid by text message for three items, indexed 0 to 2. The
 * constructor reads a binary config resource (ids, message templates, fees, validity flags,
 * success and hotline strings) and then restores saved progress from a record store. enterStage
 * picks an item and switches the game to the payment screen. handleInput then drives a dialog
 * state machine: 0 requests an order, 1 waits for confirmation, 2 sends on a background thread, 3
 * asks for another message, 4 reports completion and 5 reports failure. Paid amounts build up per
 * item until they equal the item's fee, are saved after each successful send, and drawPanel
 * renders the dialog with state-specific soft-key labels.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPayment
{
	/**
	 * Identifiers read from the config resource and passed to every order request.
	 */
	private static String cpId, gameId, channelId;
	
	/**
	 * Total price per item; a purchase completes when the item's sent amount equals exactly this
	 * value.
	 */
	public static int[] fees;
	/**
	 * One row per fee; fillTexts stores the per-message amount in column 1, and column 0 is not
	 * written here.
	 */
	public static int[][] feeLimits;
	
	/**
	 * Per-item flag from config; enterStage stops early for an item whose flag is false.
	 */
	public static boolean[] valid;
	/**
	 * Nested int tables read from config, ragged at both inner levels.
	 */
	public static int[][][] results;
	/**
	 * Working copies of the message templates, rebuilt from originalTexts before every placeholder
	 * substitution so repeated calls start from the template.
	 */
	public static String[] texts;
	public static String[] originalTexts;
	public static String[] successInfo;
	/**
	 * Entries starting with '#' are replaced by null when loaded, and index 1 becomes the hotline.
	 */
	public static String[] recommends;
	public static int channelFlag;

	
	private static String resourcePath = "/bin/l1.bin";
	
	/**
	 * Compared against the absolute value of the pending key in handleInput.
	 */
	private static int leftSoftKey = 6, rightSoftKey = 7;
	
	/**
	 * Item being paid for; indexes bought, sentAmounts, failCount, records, altTried, texts and
	 * successInfo.
	 */
	public static byte currentIndex = 0;
	public static boolean[] bought = new boolean[3];
	
	private static byte[] failCount = new byte[3];
	
	private static String recordStoreName = "KR_FEE";
	
	/**
	 * Amount of the current order, set by fetchOrder; fillTexts does nothing while it is zero or
	 * negative.
	 */
	public static int sendLimit;
	
	/**
	 * Amount already paid per item; saved with the other progress, and reset to zero after
	 * completion for any index other than 0 and 1.
	 */
	private static int[] sentAmounts = new int[3];

	public static String hotline; 
	
	public static String url = null;
	
	public static boolean busy = false;
	public static int pending = 0;
	public static String pendingText = null;
	public static OrderResult current = null;
	
	/**
	 * Last order per item as six strings: number, content, info, amount, alternate number,
	 * alternate content; fetchOrder compares new orders against it.
	 */
	private static String[][] records = new String[3][6];

	/**
	 * Consumed and cleared by each handleInput call, so each key acts once; its sign is ignored.
	 */
	public static int pendingKey = 0;
	
	/**
	 * Set by chooseAndSend so the sending thread knows which path was taken: alternate-number
	 * sends mark altTried instead of adding to sentAmounts.
	 */
	public static boolean useAltNumber = false;
	public static boolean[] altTried = new boolean[3];
	static 
	{
		String[] labels = {"Kích hoạt chính hãng", "Kích hoạt", "Mua hồi sinh"};
	}
	
	/**
	 * Writes progress to record 1: three booleans, three ints, then the non-null record strings in
	 * row-major order. loadState reads the same layout back, so the two field orders must stay in
	 * step.
	 */
	public static final void saveState()
	{
		RecordStore store = null;
		try 
		{
			store = RecordStore.openRecordStore(recordStoreName, false);
		}
		catch(Exception e)
		{
		}
		if(store == null)
		{
			try 
			{
				store = RecordStore.openRecordStore(recordStoreName, true);
				// A freshly created store gets a one-byte record so that record id 1 exists for
				// setRecord below.
				store.addRecord(new byte[]{0}, 0, 1);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		try 
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// A write error is swallowed, and whatever was written before it is still stored.
			try 
			{
				for(int i = 0;i < bought.length;i++)
				{
					dos.writeBoolean(bought[i]);
				}
				for(int i = 0;i < sentAmounts.length;i++)
				{
					dos.writeInt(sentAmounts[i]);
				}
				for(int i = 0;i < records.length;i++)
				{
					for(int i2 = 0;i2 < records[i].length;i2++)
					{
						if(records[i][i2] != null)
						{
							dos.writeUTF(records[i][i2]);
						}
					}
				}
			} 
			catch (IOException e) 
			{
			}
			dos.close();
			byte data[] = bos.toByteArray();
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			bos.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
	}
	/**
	 * Restores the layout saveState writes; with no store it returns and leaves the defaults, and
	 * any read error stops silently, keeping the values already read.
	 */
	private void loadState()
	{
		RecordStore store = null;
		try 
		{
			store = RecordStore.openRecordStore(recordStoreName, false);
		}
		catch(Exception e)
		{
		}
		if(store == null)
		{
			return;
		}
		try 
		{
			byte[] bs = store.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs));
			for(int i = 0;i < bought.length;i++)
			{
				bought[i] = dis.readBoolean();
			}
			for(int i = 0;i < sentAmounts.length;i++)
			{
				sentAmounts[i] = dis.readInt();
			}
			for(int i = 0;i < records.length;i++)
			{
				for(int i2 = 0;i2 < records[i].length;i2++)
				{
					records[i][i2] = dis.readUTF();
				}
			}
			dis.close();
			store.closeRecordStore();
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Every field is static, so each construction rereads the config and the saved state into the
	 * same shared fields.
	 */
	public SmsPayment()
	{
		loadConfig();
		loadState();
	}

	// Replaces the S, N, L and P placeholders in each text with the first digit of the matching amount
	public static final void fillTexts()
	{
		// Example: fee 15000, sent 5000, sendLimit 5000 gives S '1', N '2' (10000 / 5000), L '1'
		// (10000) and P '5' (the smaller of 15000 and 5000). replace(char, char) swaps every
		// occurrence of the letter in the text.
		if(sendLimit <= 0)
		{
			return;
		}
		resetTexts();
		for(int i = 0;i < texts.length;i++)
		{
			String feeStr = fees[i]+"";
			char replaceChr = feeStr.charAt(0);
			texts[i] = texts[i].replace('S', replaceChr);
			
			// Messages still needed: 1 when the remainder is below sendLimit, otherwise the
			// remainder divided by sendLimit, rounded down.
			int sendCount = fees[i] - sentAmounts[i] < sendLimit ? 1 : (fees[i] - sentAmounts[i]) / sendLimit;
			String strSendCount = sendCount+"";
			replaceChr = strSendCount.charAt(0);
			texts[i] = texts[i].replace('N', replaceChr);
			
			int leftAmount = fees[i] - sentAmounts[i];
			String strLeft = leftAmount+"";
			replaceChr = strLeft.charAt(0);
			texts[i] = texts[i].replace('L', replaceChr);

			int pStr = fees[i] < sendLimit ? fees[i] : sendLimit;
			String strPStr = pStr + "";
			replaceChr = strPStr.charAt(0);
			texts[i] = texts[i].replace('P', replaceChr);
			
			feeLimits[i][1] = pStr;
			System.out.println("texts["+i+"]="+texts[i]);
		}
	}
	public static final void resetTexts()
	{
		for(int i = 0;i < originalTexts.length;i++)
		{
			texts[i] = originalTexts[i];
		}
	}
	/**
	 * Reads the resource as a fixed sequence: three UTF ids, then sections that each hold an int
	 * count followed by that many entries. Several sections only advance the stream and stay in
	 * locals. The order must match the resource exactly, and an exception stops reading and leaves
	 * later fields unset.
	 */
	private void loadConfig()
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		try 
		{
			cpId = dis.readUTF();
			System.out.println("CPID : " + cpId);
			gameId = dis.readUTF();
			System.out.println("GAMEID : " + gameId);
			channelId = dis.readUTF();
			System.out.println("CHANNELID : " + channelId);
			
			int l;
			l = dis.readInt();
			System.out.println("number len = " + l);
			String[] ans1 = new String[l];
			for (int i = 0; i < l; i++) 
			{
				ans1[i] = dis.readUTF();
				System.out.println("number=" + ans1[i]);
			}
			l = dis.readInt();
			System.out.println("password len =" + l);
			String[] ans2 = new String[l];
			String[] ans3 = new String[l];
			for (int i = 0; i < l; i++) 
			{
				ans2[i] = dis.readUTF();
				System.out.println("password[" + i + "]=" + ans2[i]);
				// Indexes the number section by the password count, so that section needs at least
				// as many entries.
				ans3[i] = xorStrings(ans1[i], ans2[i]);
				System.out.println("number[" + i + "]=" + ans3[i]);
			}
			l = dis.readInt();
			System.out.println("chanel len =" + l);
			String[] ans6 = new String[l];
			for (int i = 0; i < l; i++) 
			{
				ans6[i] = dis.readUTF();
				System.out.println("chanel=" + ans6[i]);
			}
			l = dis.readInt();
			System.out.println("contents len =" + l);
			String[] ans7 = new String[l];
			for (int i = 0; i < l; i++) 
			{
				ans7[i] = dis.readUTF();
				System.out.println("contents[" + i + "]=" + ans7[i]);
			}
			l = dis.readInt();
			System.out.println("price len =" + l);
			int[] ans8 = new int[l];
			for (int i = 0; i < l; i++) 
			{
				ans8[i] = dis.readInt();
				System.out.println("price[" + i + "]" + " = " + ans8[i] + " ");
			}
			
			l = dis.readInt();
			fees = new int[l];
			feeLimits = new int[l][2];
			System.out.println("fee len =" + l);
			for (int i = 0; i < l; i++) 
			{
				fees[i] = dis.readInt();
				System.out.println("fee[" + i + "]" + " = " + fees[i] + " ");
			}
			l = dis.readInt();
			System.out.println("doIndex len =" + l);
			int[] ans10 = new int[l];
			for (int i = 0; i < l; i++) 
			{
				ans10[i] = dis.readInt();
				System.out.println("doIndex[" + i + "]" + " = " + ans10[i] + " ");
			}
			l = dis.readInt();
			valid = new boolean[l];
			System.out.println("boolValid len = " + l);
			for (int i = 0; i < l; i++) 
			{
				valid[i] = dis.readBoolean();
				System.out.println("VALID[" + i + "]=" + valid[i]);
			}
			l = dis.readInt();
			results = new int[l][][];
			System.out.println("RESULT len =" + l);
			for (int i = 0; i < l; i++)
			{
				int tmpLen = dis.readInt();
				results[i] = new int[tmpLen][];
				for (int i2 = 0; i2 < results[i].length; i2++)
				{
					results[i][i2] = new int[dis.readInt()];
					for (int i3 = 0; i3 < results[i][i2].length; i3++)
					{
						results[i][i2][i3] = dis.readInt();
						System.out.print("RESULT[" + i + "]" + "[" + i2 + "]" + "[" + i3 + "] =" + results[i][i2][i3] + (i3 == results[i][i2].length - 1 ? "" : ","));
					}
				}
				System.out.println();
			}
			l = dis.readInt();
			String[] ans12 = new String[l];
			System.out.println("strServices len =" + l);
			for (int i = 0; i < l; i++)
			{
				ans12[i] = dis.readUTF();
				System.out.println("strServices["+ i + "]=" + ans12[i]);
			}
			l = dis.readInt();
			String[] ans13 = new String[l];
			System.out.println("strUpdate len =" + l);
			for (int i = 0; i < l; i++)
			{
				ans13[i] = dis.readUTF();
				System.out.println("strUpdate[" + i+ "]=" + ans13[i]);
			}
			l = dis.readInt();
			texts = new String[l];
			originalTexts = new String[l];
			System.out.println("texts len =" + l);
			for (int i = 0; i < l; i++)
			{
				texts[i] = dis.readUTF();
				originalTexts[i] = texts[i];
			}
			l = dis.readInt();
			successInfo = new String[l];
			System.out.println("successInfo len =" + l);
			for (int i = 0; i < l; i++)
			{
				successInfo[i] = dis.readUTF();
				System.out.println("successInfo[" + i+ "]=" + successInfo[i]);
			}
			l = dis.readInt();
			recommends = new String[l];
			System.out.println("strRecommand len =" + l);
			for (int i = 0; i < l; i++)
			{
				recommends[i] = dis.readUTF();
				System.out.println("strRecommand[" + i + "]=" + recommends[i]);
				// charAt(0) requires every entry to be non-empty.
				if(recommends[i].charAt(0) == '#')
				{
					recommends[i] = null;
				}
			}
			// Requires at least two recommendation entries; a trailing int for channelFlag
			// follows.
			hotline = recommends[1];
			channelFlag = dis.readInt();
			System.out.println("CHANNEL_FLAG=======" + channelFlag);
			dis.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	// XORs every byte of the first string with each byte of the second in turn
	public static final String xorStrings(final String ch1, final String ch2)
	{
		// Both conversions use the platform default charset. Because each byte is XORed with every
		// key byte, the result equals XOR with the combined key: key bytes 3 and 5 combine to 6,
		// so every byte is XORed with 6.
		byte[] b1 = ch1.getBytes();
		byte[] b2 = ch2.getBytes();
		for (int i = 0; i < b1.length; i++)
		{
			for (int n = 0; n < b2.length; n++)
			{
				b1[i] = (byte) (b2[n] ^ b1[i]);
			}
		}
		return new String(b1);
	}
	/**
	 * Clears only the pending fields; state and sending are left unchanged.
	 */
	public static final void clearPending()
	{
		pendingText = null;
		busy = false;
		pending = 0;
	}
	/**
	 * Does nothing for a null or empty url; otherwise it clears keys, sets GameCanvas.running to
	 * false, and asks the MIDlet to hand the url to the platform.
	 */
	public static final void openPlatformUrl()
	{
		if(url == null || "".equals(url))
		{
			return;
		}
		Input.clearKeys();
		GameCanvas.running = false;
		try 
		{
			MIDlet midlet = (MIDlet)CMIDlet.instance;
			midlet.platformRequest(url);
			Thread.sleep(200);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public static boolean sending = false;
	
	/**
	 * currentIndex is set before the validity check, so it changes even for an invalid item. With
	 * continuePayment, the payment screen (game state 29) opens only for an item not yet bought;
	 * otherwise failCount is cleared and the screen always opens.
	 */
	public static final void enterStage(byte stage, boolean continuePayment)
	{
		currentIndex = stage;
		Input.clearKeys();
		if(!valid[currentIndex])
		{
			return;
		}
		sending = false;
		
		setState(0, "Đang khởi tạo dữ liệu", false);
		
		if(continuePayment)
		{
			if(!bought[stage])
			{
				GameCanvas.setState(29);
			}
		}
		else
		{
			failCount[currentIndex] = 0;
			GameCanvas.setState(29);
		}
	}
	public static final void fetchOrder()
	{
		// Example: fee 15000, sent 5000 gives 10000, which is even, so a new order for 10000 is
		// requested. An odd remainder requests the full fee repeatedly instead.
		int diff = fees[currentIndex] - sentAmounts[currentIndex];
		if(diff % 2 != 0)
		{
			OrderResult result;
			// Request until the order matches the one saved for this item
			while(!matchesRecord(result = OrderService.requestOrder
			(
				cpId, 
				gameId, 
				"00", 
				"000", 
				fees[currentIndex]+""
			)));
			current = result;
		}
		else
		{
			current = OrderService.requestOrder
			(
				cpId, 
				gameId, 
				"00", 
				"000", 
				"" + diff
			);
		}
		// The new order becomes the saved record and is persisted by the next saveState.
		records[currentIndex][0] = current.number;
		records[currentIndex][1] = current.content;
		records[currentIndex][2] = current.info;
		records[currentIndex][3] = current.amount + "";
		records[currentIndex][4] = current.altNumber;
		records[currentIndex][5] = current.altContent;

		sendLimit = current.amount;
		
		fillTexts();
		// fillTexts resets the texts first, so the order's info is appended once per rebuild.
		texts[currentIndex] += current.info;
		setState(1, texts[currentIndex], false);
	}

	/**
	 * Compares fields in the records layout and returns false at the first mismatch. A null saved
	 * entry throws on equals and the catch turns that into false, so an item with no saved order
	 * never matches.
	 */
	private static boolean matchesRecord(OrderResult result)
	{
		try 
		{
			String[] fields = 
			{
				result.number,
				result.content,
				result.info,
				result.amount+"",
				result.altNumber,
				result.altContent
			};
			boolean equal = false;
			for(int i = 0;i < fields.length;i++)
			{
				if(!(equal = records[currentIndex][i].equals(fields[i])))
				{
					return equal;
				}
			}
			return equal;
		} 
		catch (Exception e) 
		{
		}
		return false;
	}
	/**
	 * True only for 0 and 1. The send thread uses it to mark items 0 and 1 as bought, while other
	 * items have their paid amount reset so they can be bought again.
	 */
	public static final boolean isFlag(byte flag)
	{
		if(flag != 1 && flag != 0)
		{
			return false;
		}
		return true;
	}
	/**
	 * Scroll keys take priority whenever the text overflows. State 0 fetches at once without
	 * waiting for a key. State 2 starts at most one sending thread, guarded by sending, and that
	 * thread moves to state 3, 4 or 5.
	 */
	public static final void handleInput()
	{
		int key = pendingKey;
		pendingKey = 0;
		key = Math.abs(key);
		if(scrollMax > 0 && handleScrollKey(key))
		{
			return;
		}
		switch(state)
		{
			case 0: // preparing the order
				fetchOrder();
				break;
			case 1: // asking for confirmation
				if(key == leftSoftKey)
				{
					sending = false;
					setState(2, "Đang gửi tin nhắn...", true);
				}
				else if(key == rightSoftKey)
				{
					performRightAction();
				}
				break;
			case 2: // sending
				if(!sending)
				{
					sending = true;
					new Thread()
					{
						public final void run()
						{
							long t = System.currentTimeMillis();
							if(send())
							{
								if(useAltNumber)
								{
									altTried[currentIndex] = true;
								}
								else
								{
									// Only main-number sends count toward the fee; an alternate
									// send just uses up that item's single alternate attempt.
									getSentAmounts()[currentIndex] = getSentAmounts()[currentIndex] + current.amount;
								}
								// Example: fee 15000 with 5000 per message completes on the third
								// send, when 15000 equals 15000.
								boolean over = (getSentAmounts()[currentIndex] == fees[currentIndex]);
								
								if(over)
								{
									if(!isFlag(currentIndex))
									{
										getSentAmounts()[currentIndex] = 0;
									}
									else
									{
										bought[currentIndex] = true;
									}
									setState(4, successInfo[currentIndex], true);
								}
								else
								{
									String msg = null;
									if(useAltNumber)
									{
										msg = "Gửi tin nhắn thành công !";
									}
									else
									{
										msg = "Tin nhắn đã gửi !"+current.amount+"vnđ, "+"Bạn chưa gửi đầy đủ tin nhắn, hãy tiếp tục.";
									}
									setState(3, msg, true);
								}
								saveState();
							}
							else
							{
								setState(5, "Không gửi được tin nhắn.", false);
							}
						}
					}.start();
	
				}
				break;
			case 5: // sending failed
				if(key == leftSoftKey)
				{
					sending = false;
					// Going back to state 0 makes the next handleInput call fetch a fresh order.
					setState(0, texts[currentIndex], false);
				}
				else if(key == rightSoftKey)
				{
					sending = false;
					performRightAction();
				}
				break;
			case 3: // more messages needed
				if(key == rightSoftKey)
				{
					// Rebuilds the confirmation text for the next message of the same order.
					fillTexts();
					texts[currentIndex] += current.info;
					setState(1, texts[currentIndex], false);
				}
				break;
			case 4: // payment complete
				if(key == rightSoftKey)
				{
					// Completion hands out the item's effect through performLeftAction.
					performLeftAction();
				}
				break;
		}
	}


	/**
	 * Uses the alternate number once per item when both alternate fields are present; otherwise it
	 * uses the main number. Returns whether the send succeeded.
	 */
	private static boolean chooseAndSend()
	{
		if(current.altNumber != null && current.altContent != null && !altTried[currentIndex])
		{
			useAltNumber = true;
			return sendTextTo(current.altNumber, current.altContent);
		}
		else
		{
			useAltNumber = false;
			return sendTextTo(current.number, current.content);
		}
	}

	private static boolean sendTextTo(String number, String content)
	{
		String url = "sms://" + number;
		try
		{
			MessageConnection c = (MessageConnection) Connector.open(url);
			TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(content);
			c.send(m);
			c.close();
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	public static short panelWidth, panelHeight;
	public static short panelX, panelY;

	/**
	 * Centres the panel on a 240 by 320 area: width 200 gives panelX 20. boxRect is computed only
	 * on the first call and reused afterwards, so later calls with a different size keep the first
	 * text box.
	 */
	public static final void drawPanel(Graphics g, short width, short height)
	{
		panelWidth = width;
		panelHeight = height;
		panelX = (short) ((240 - panelWidth) / 2);
		panelY = (short) ((320 - panelHeight) / 2);

		g.setFont(Fonts.primary);
		drawFrame(g, new short[] { panelX, panelY, panelWidth, panelHeight });
		
		if(scrollMax > 0)
		{
			// Only reached when scrollMax is positive, which needs an earlier draw that has
			// already set boxRect.
			drawScrollBar(g, new int[]{boxRect[0] + boxRect[2] + 3, boxRect[1] + 5, 6, boxRect[3] - 15});
		}
		
		
		if(boxRect == null)
		{
			boxRect = new short[]{(short)(panelX + 10), (short)(panelY + 15),(short)(panelWidth - 20),(short)(panelHeight - (Fonts.lineHeight * 2))};
		}
		
		
		Rect rect = new Rect(boxRect[0],boxRect[1] , boxRect[2], boxRect[3]);
		
		g.setColor(textColor);

		if(current.altNumber != null && current.altContent != null && !altTried[currentIndex] && 1 == state)
		{
			// scrollMax is the wrapped text height minus the box height, so a positive value means
			// the text overflows the box.
			scrollMax = BarRenderer.drawWrappedText(g, dialogText + "Bạn chỉ cần gửi 1 tin", scrollOffset, rect, Graphics.TOP | Graphics.HCENTER) - boxRect[3];
		}
		else
		{
			scrollMax = BarRenderer.drawWrappedText(g, dialogText, scrollOffset, rect, Graphics.TOP | Graphics.HCENTER) - boxRect[3];
		}
		final String[] strs = new String[] {"Quay lại", "Xác nhận", "Quay lại", "Thử lại"};
		// State 5 shows retry on the left soft key; every state shows back on the right, and
		// hideLeft hides the left label.
		if(state == 5)
		{
			if(!hideLeft)
			{
				ImageUtil.drawText(g, strs[3], panelX + 5, panelY + panelHeight - 5, Graphics.BOTTOM | Graphics.LEFT, textColor, shadowColor);
			}
			ImageUtil.drawText(g, strs[2], panelX + panelWidth - 5, panelY + panelHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, textColor, shadowColor);
		}
		else
		{
			if(!hideLeft)
			{
				ImageUtil.drawText(g, strs[1], panelX + 5, panelY + panelHeight - 5, Graphics.BOTTOM | Graphics.LEFT, textColor, shadowColor);
			}
			ImageUtil.drawText(g, strs[0], panelX + panelWidth - 5, panelY + panelHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, textColor, shadowColor);
		}
	}
	/**
	 * Number keys 2 and 8 (codes 50 and 56), or codes 1 and 2, move the text by 10. scrollOffset
	 * stays between -scrollMax and 0. Example: scrollMax 25 and offset -20 gives 20 >= 15, so the
	 * offset clamps to -25.
	 */
	private static boolean handleScrollKey(int key)
	{
		key = Math.abs(key);
		if(key == 50 || key == 1)
		{
			scrollOffset = scrollOffset + 10 >= 0 ? 0 : scrollOffset + 10;
			return true;
		}
		else if(key == 56 || key == 2)
		{
			scrollOffset = -scrollOffset >= scrollMax - 10 ? -scrollMax : scrollOffset - 10;
			return true;
		}
		else
		{
			return false;
		}
	}

	private static void drawScrollBar(Graphics g, int args[]) 
	{
		g.setColor(0xFFFF00);
		g.drawRect(args[0], args[1], args[2], args[3]);
		// The thumb is a quarter of the track and moves over the remaining three quarters: height
		// 100, scrollMax 50 and offset -25 give 25 * 75 / 50 = 37.
		int offset = Math.abs(scrollOffset * (args[3] * 3 / 4) / scrollMax);
		g.fillRect(args[0], args[1] + offset, args[2], args[3] / 4);
		// Arrow triangles are drawn just above and just below the track.
		g.fillTriangle(args[0],args[1] - 1,    args[0] + args[2] / 2,   args[1] - args[2] - 1,    args[0] + args[2],   args[1] - 1);
		g.fillTriangle(args[0],args[1] + args[3] + 2,    args[0] + args[2] / 2,   args[1] + args[3] + 2 + args[2],    args[0] + args[2],   args[1] + args[3] + 2);
	}

	public static boolean hideLeft = false;
	public static Image frameImage;

	/**
	 * d holds x, y, width and height. When frameImage is set, it is drawn once at each corner,
	 * mirrored or rotated for that corner and centred on it.
	 */
	public static final void drawFrame(Graphics g, short[] d)
	{
		SmsPayment.drawDialogBox(g, d[0], d[1], d[2], d[3]);
		g.setColor(10921638);
		g.drawRect(d[0], d[1], d[2], d[3]);
		short x, y;
		x = d[0];
		y = d[1];
		if (frameImage != null) 
		{
			int fw = frameImage.getWidth();
			int fh = frameImage.getHeight();
			g.drawRegion(frameImage, 0, 0, fw, fh, Sprite.TRANS_NONE, x
					- (fw >> 1) + 1, y - (fh >> 1) + 1, Graphics.TOP
					| Graphics.LEFT);
			g.drawRegion(frameImage, 0, 0, fw, fh, Sprite.TRANS_MIRROR_ROT180,
					x - (fw >> 1) + 1, y + d[3] - (fh >> 1) - 2, Graphics.TOP
							| Graphics.LEFT);
			g.drawRegion(frameImage, 0, 0, fw, fh, Sprite.TRANS_MIRROR, x
					+ d[2] - (fw >> 1), y - (fh >> 1) + 1, Graphics.TOP
					| Graphics.LEFT);
			g.drawRegion(frameImage, 0, 0, fw, fh, Sprite.TRANS_ROT180, x
					+ d[2] - (fw >> 1), y + d[3] - (fh >> 1) - 2, Graphics.TOP
					| Graphics.LEFT);
		}
	}
	public static final void drawDialogBox(Graphics g, int x, int y, int w, int h)
	{
		// Fills with 0xa5 alpha over 0x1b4c69, then draws three inset rounded borders and
		// decorative lines.
		ImageUtil.fillAlpha(g, x, y, w, h, 0xa51b4c69);
		g.setColor(0x1b4c69);
		g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 0x02, 0x02);
		g.setColor(0x482038);
		g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 0x02, 0x02);
		g.setColor(0x482038);
		g.drawRoundRect(x + 5, y + 5, w - 10, h - 10, 0x02, 0x02);

		g.drawLine(x + 5, y + 12, w - 10, y + 12);
		g.drawLine(x + 5, y + 19, w * 2 / 3, y + 19);
		g.drawLine(x + 12, y + 5, x + 12, h - 10);
		
		// Once drawPanel has set boxRect, a line is drawn under the text box.
		if(boxRect != null)
		{
			g.drawLine(boxRect[0], boxRect[1] + boxRect[3], boxRect[0] + boxRect[2], boxRect[1] + boxRect[3]);
		}
	}
	public static int scrollMax = 0;
	public static int scrollOffset = 0;
	private static int textColor = 0xFFFF00;
	private static int shadowColor = 0x000000;
	public static short[] boxRect = null;

	
	/**
	 * Applies the completed purchase: item 0 returns to the previous screen, item 1 goes to game
	 * state 4, and item 2 copies hero params 2 and 4 into 1 and 3, sets reviveTimer to 160 and
	 * resumes at game state 4.
	 */
	public static final void performLeftAction()
	{
		switch(currentIndex)
		{
			case 0:
				GameCanvas.setState(GameCanvas.backSCR);
				break;
			case 1:
				GameCanvas.setState(4);
				break;
			case 2:
				Hero h = GameCanvas.myHero;
				h.params[1] = h.params[2];
				h.params[3] = h.params[4];
				h.reviveTimer = 160;
				h.changeState(0, -1, true);
				GameCanvas.setState(4);
				break;
		}
		Input.clearKeys();
	}

	public static final void performRightAction()
	{
		switch(currentIndex)
		{
			case 0:
				GameCanvas.setState(GameCanvas.backSCR);
				break;
			case 1:
				Hero h = GameCanvas.myHero;
				// Position is shifted right by 8 and divided into 16-unit cells. Example: x 102400
				// gives 400, then column 25, then 5 after the move, which is placed at 88, the
				// centre of that cell.
				int col = ((h.x >> 8) / 16);
				int rol = ((h.y >> 8) / 16);

				col = col - 20;
				
				h.setPosition((short)(col * 16 + 8), (short)(rol * 16 + 8));
				GameCanvas.setState(4);
				break;
			case 2:
				GameCanvas.setState(GameCanvas.backSCR);
				break;
		}
		Input.clearKeys();
	}

	public static int state = -1;

	public static String dialogText;

	/**
	 * A null text keeps the current dialog text and scroll position; new text resets scrolling to
	 * the top. hideLeft is always updated.
	 */
	public static final void setState(int state, String text, boolean hideLeft)
	{
		SmsPayment.state = state;
		if(text != null)
		{
			scrollOffset = 0;
			dialogText = null;
			dialogText = text;
		}
		SmsPayment.hideLeft = hideLeft;
	}

	/**
	 * Called from the sending thread started in handleInput.
	 */
	public static final boolean send()
	{
		return chooseAndSend();
	}

	/**
	 * Returns the live array, so writes through it change the persisted amounts.
	 */
	public static final int[] getSentAmounts()
	{
		return sentAmounts;
	}
}
