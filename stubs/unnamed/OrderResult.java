// Stand-in for the billing service's answer to an order request (see OrderService).
package unnamed;

public final class OrderResult {
    public String number, content, info, altNumber, altContent;
    public int amount;
}
