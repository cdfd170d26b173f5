/*
 * Runs the scanner end to end on one image file. The image is reduced to grey levels, a back
 * camera is installed and a host activity opens the scanner. The surface callbacks are then fired
 * and the grey image is fed as a preview frame until the host's receiver has recorded a barcode.
 * The receiver answers a barcode by showing an accepted message and closing the scanner; any other
 * action is only printed. A run that finds nothing within ten frames exits with status 1.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A host app, run under Robolectric by example/run: it opens the scanner on an image file and
 * prints what it receives. Not a test; Surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanImageExample {

  /** The host's own screen, which opens the scanner. */
  public static class HostActivity extends Activity {}

  /** Declared in example/AndroidManifest.xml for both of the scanner's broadcasts. */
  public static class HostReceiver extends BroadcastReceiver {
    /**
     * Static because the receiver comes from the manifest declaration and the test never holds the
     * instance; the scan loop polls this list until it is no longer empty.
     */
    static final List<String> received = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
      // Any action other than the barcode one is taken to be the other declared broadcast, the
      // close notice.
      if ("com.zxing.scanner.BARCODE_RECEIVED".equals(intent.getAction())) {
        String text = intent.getStringExtra("BARCODE_RECEIVED");
        System.out.println("BARCODE_RECEIVED: " + text);
        received.add(text);
        // Answers as a host would: accepts the scan, then closes the scanner, so that the scanner
        // is finishing when the scan loop returns.
        CaptureActivity.showResultMessage(true, text);
        CaptureActivity.closeScanner();
      } else {
        System.out.println("BROADCAST_ON_CLOSE_ACTION");
      }
    }
  }

  @Test
  public void scanImage() throws Exception {
    // The property must be set; a null path makes new File throw, and a file that ImageIO cannot
    // read gives null, which fails on the next line.
    String path = System.getProperty("example.image");
    BufferedImage image = ImageIO.read(new File(path));
    int[][] grey = new int[image.getHeight()][image.getWidth()];
    for (int y = 0; y < grey.length; y++) {
      for (int x = 0; x < grey[0].length; x++) {
        int rgb = image.getRGB(x, y);
        // Luma from weights 299, 587 and 114 per thousand; pure red 0xff0000 gives 255 × 299 /
        // 1000 = 76.
        grey[y][x] = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
      }
    }
    // Preview sizes come as width, height pairs: 1280×720 and 640×480.
    Device.installBackCamera(1280, 720, 640, 480);
    Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
    // example.type picks the barcode type given to the scanner; 2 when the property is unset.
    CaptureActivity.showScanner(host, "Scan a code", Integer.getInteger("example.type", 2));
    // Built from the intent the host just started, so the scanner gets the prompt and type passed
    // to showScanner.
    ActivityController<CaptureActivity> scanner =
        Robolectric.buildActivity(CaptureActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    Device.createSurface(scanner.get());
    byte[] frame = Device.frame(scanner.get().cameraManager, grey);
    // At most 10 frames; Device.scan also gives up after 10 × 2000 ms = 20 s of wall time.
    if (!Device.scan(scanner.get(), frame, () -> !HostReceiver.received.isEmpty(), 10)) {
      System.out.println("No code found in " + path);
      System.exit(1);
    }
    // Only a finishing scanner, as after closeScanner, is taken through pause, stop and destroy;
    // the looper is then drained so posted work runs before the camera info is cleared.
    if (scanner.get().isFinishing()) {
      scanner.pause().stop().destroy();
    }
    shadowOf(Looper.getMainLooper()).idle();
    ShadowCamera.clearCameraInfo();
  }
}
