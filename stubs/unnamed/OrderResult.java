package unnamed;

public final class OrderResult {
    public String number, content, info, altNumber, altContent;
    public int amount;
}
