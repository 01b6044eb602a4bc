// Stand-in for the operator's SMS billing service, which answers an order request with the number to text,
// the message text and the price one message carries. Built from the arguments only: one message carries at
// most TOP vnđ, so a larger amount takes several; such an order first asks for one free registration message
// to an alternative number (SmsPayment counts nothing for it).
package unnamed;

public final class OrderService {
    static final int TOP = 2000;

    public static OrderResult requestOrder(String cpId, String gameId, String a, String b, String amount) {
        int want = Integer.parseInt(amount);
        OrderResult r = new OrderResult();
        r.amount = Math.min(want, TOP);
        r.number = "9" + r.amount / 1000 + "00";
        r.content = "MUA " + cpId + " " + gameId + " " + a + " " + b + " " + r.amount;
        r.info = "(" + r.amount + "đ một tin, gửi tới " + r.number + ") ";
        if (want > TOP) {
            r.altNumber = "9000";
            r.altContent = "DK " + cpId + " " + gameId;
        }
        return r;
    }
}
