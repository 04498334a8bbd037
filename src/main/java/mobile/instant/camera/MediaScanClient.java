package mobile.instant.camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Asks the system media scanner to index one file. The constructor connects, the connected
 * callback scans the absolute path with a null MIME type so the scanner infers it, and the
 * completion callback disconnects.
 */
final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    private File file;
    public MediaScanClient(Context context, File file) {
        this.file = file;

        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        connection.scanFile(this.file.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
