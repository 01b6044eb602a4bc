/*
 * Writes one binary file in a fixed order: three id strings, five empty int-counted lists, the fee
 * list, an index, three validity flags, three more empty lists, the three item descriptions, their
 * three success messages, two menu strings and a closing flag. Lists go through ints and utfs,
 * which put an int count first. The count before the validity flags is written by hand.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;

// Writes src/main/resources/bin/l1.bin in the layout SmsPayment.loadConfig reads. Run from the project root:
// java tools/PaymentData.java
public class PaymentData {
    public static void main(String[] args) throws Exception {
        String tail = ": gửi N tin nhắn, mỗi tin P.000đ (còn thiếu L.000đ). ";
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream("src/main/resources/bin/l1.bin"))) {
            o.writeUTF("cp01");
            o.writeUTF("game01");
            o.writeUTF("ch01");
            for (int i = 0; i < 5; i++) o.writeInt(0); // number, password, channel, contents, price
            // Three fees, one per item, in the same order as the validity flags, descriptions and
            // success messages; with OrderService capping one message at 2000, the 6000 fee needs
            // three messages and the 2000 fee one.
            ints(o, 6000, 4000, 2000); // fees
            o.writeInt(0); // doIndex
            o.writeInt(3);
            for (int i = 0; i < 3; i++) o.writeBoolean(true); // valid
            for (int i = 0; i < 3; i++) o.writeInt(0); // results, strServices, strUpdate
            utfs(o, "Kích hoạt bản đầy đủ của trò chơi, giá S.000đ" + tail + "Bản đầy đủ mở mọi màn chơi, mọi vũ khí và"
                    + " cho phép lưu trò chơi để chơi tiếp. Chỉ cần kích hoạt một lần: khi đã gửi đủ tiền, máy ghi nhận"
                    + " việc mua và không hỏi lại. Tin nhắn tính theo cước của nhà mạng, hãy chắc chắn tài khoản còn đủ"
                    + " tiền trước khi gửi. Bạn có thể gửi từng tin một, số tiền đã gửi được giữ lại cho lần sau. Mọi"
                    + " thắc mắc xin gọi đường dây hỗ trợ ở mục Game hay của trình đơn chính. Trò chơi gồm nhiều vùng đất, mỗi"
                    + " vùng có quái vật và thử thách riêng, bản dùng thử chỉ cho chơi phần mở đầu. Giá trên đã gồm thuế"
                    + " giá trị gia tăng. Khi đã kích hoạt, hãy giữ trò chơi trên máy để không mất dữ liệu mua. ",
                    "Mở đường sang các vùng đất tiếp theo, giá S.000đ" + tail,
                    "Hồi sinh với đầy đủ máu và năng lượng, giá S.000đ" + tail);
            utfs(o, "Kích hoạt thành công! Chúc bạn chơi vui.", "Đã mở đường! Hãy tiếp tục hành trình.",
                    "Hồi sinh thành công!");
            utfs(o, "Game hay", "http://localhost/hotline");
            o.writeInt(0); // channelFlag
        }
    }

    /**
     * Int count, then the ints.
     */
    static void ints(DataOutputStream o, int... v) throws Exception {
        o.writeInt(v.length);
        for (int x : v) o.writeInt(x);
    }

    /**
     * Int count, then each string in modified UTF-8 behind its own two-byte length, so one string
     * may encode to at most 65535 bytes.
     */
    static void utfs(DataOutputStream o, String... v) throws Exception {
        o.writeInt(v.length);
        for (String s : v) o.writeUTF(s);
    }
}
