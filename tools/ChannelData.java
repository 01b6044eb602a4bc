import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/** Writes com.garsario.channel's data: fee.bin (channel info comes from the server) and the blank bg.png. */
public class ChannelData {
	public static void main(String[] args) throws Exception {
		File dir = new File("src/main/resources/com/garsario/channel/bin");
		dir.mkdirs();
		// The reader must take the boolean before the UTF string.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "fee.bin")));
		out.writeBoolean(true); // needsRefresh: ask the channel server
		out.writeUTF("3000000"); // channel id
		out.close();
		// Every pixel is set to 0x203040. The 240x320 size matches the screen.
		BufferedImage bg = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 320; y++)
			for (int x = 0; x < 240; x++)
				bg.setRGB(x, y, 0x203040);
		ImageIO.write(bg, "png", new File(dir, "bg.png"));
	}
}
