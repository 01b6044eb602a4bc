package unnamed;

public final class OrderService {
    public static OrderResult requestOrder(String cpId, String gameId, String a, String b, String amount) { return new OrderResult(); }
}
