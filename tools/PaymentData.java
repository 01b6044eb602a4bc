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
            ints(o, 6000, 4000, 2000); // fees
            o.writeInt(0); // doIndex
            o.writeInt(3);
            for (int i = 0; i < 3; i++) o.writeBoolean(true); // valid
            for (int i = 0; i < 3; i++) o.writeInt(0); // results, strServices, strUpdate
            utfs(o, "Kích hoạt bản đầy đủ của trò chơi, giá S.000đ" + tail,
                    "Mở đường sang các vùng đất tiếp theo, giá S.000đ" + tail,
                    "Hồi sinh với đầy đủ máu và năng lượng, giá S.000đ" + tail);
            utfs(o, "Kích hoạt thành công! Chúc bạn chơi vui.", "Đã mở đường! Hãy tiếp tục hành trình.",
                    "Hồi sinh thành công!");
            utfs(o, "Game hay", "http://localhost/hotline");
            o.writeInt(0); // channelFlag
        }
    }

    static void ints(DataOutputStream o, int... v) throws Exception {
        o.writeInt(v.length);
        for (int x : v) o.writeInt(x);
    }

    static void utfs(DataOutputStream o, String... v) throws Exception {
        o.writeInt(v.length);
        for (String s : v) o.writeUTF(s);
    }
}
