/*
 * Backs each Android LocalSocketImpl with a Unix-domain channel. On the server side, bind opens a
 * ServerSocketChannel on a file named after the socket, and accept hands the new connection to the
 * shadow of the socket being accepted. On the client side, connect opens a SocketChannel to the
 * same file. Both streams use the impl's one channel, and close shuts whichever channels the impl
 * holds. Calls must come in the socket's usual order: bind before accept, and bind or connect
 * before the streams are read or written, since the streams look up the channel only when used.
 */
package com.ixdatra.encore.spotifyprovider;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test-side stand-in for Android's native local sockets, which Robolectric lacks: LocalServerSocket
 * and LocalSocket run over Java's Unix-domain socket channels, a name in the abstract namespace
 * becoming a file in the temporary directory.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /**
     * Set only on an impl that was bound as a server; null otherwise.
     */
    private ServerSocketChannel mServer;
    /**
     * The connection, opened by connect on a client or set by a server's accept on the accepted
     * socket's impl.
     */
    private SocketChannel mChannel;

    private static UnixDomainSocketAddress address(LocalSocketAddress name) {
        // Only the name is used, not its namespace, so a server and a client that both name "x"
        // meet at tmpdir/localsocket-x.
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), "localsocket-" + name.getName()));
    }

    /**
     * Nothing to do here: channels open in bind or connect, and every socket is a stream whatever
     * sockType says.
     */
    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress name) throws IOException {
        // Binding fails when the socket file already exists, as one left behind by an earlier run
        // would.
        Files.deleteIfExists(address(name).getPath());
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address(name));
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@org.robolectric.annotation.ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        // The connection is stored on the shadow of the socket being filled in, not on this
        // server's impl.
        ShadowLocalSocketImpl accepted = Shadow.extract(socket);
        accepted.mChannel = mServer.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress name, int timeout) throws IOException {
        mChannel = SocketChannel.open(address(name));
    }

    /**
     * Reads and writes go straight to the channel: Channels' streams share one lock, so a blocked
     * read would stall writes.
     */
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masks the byte to 0..255, so a 0xff byte gives 255 rather than being mistaken
                // for end of stream (-1).
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return mChannel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                // One channel write may take only part of the buffer, so it repeats until all len
                // bytes are written.
                while (buffer.hasRemaining()) {
                    mChannel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        // An impl may hold either channel or neither, so each one is closed only if it was opened.
        if (mServer != null) {
            mServer.close();
        }
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
