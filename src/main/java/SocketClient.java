/*
 * Keeps one stream connection to the game server, using a single Runnable on two threads. start
 * launches the writer thread, which closes any old streams, opens the connection, starts the
 * reader thread and then sends queued packets whenever it is notified or once a second has passed.
 * Each frame is byte 42, a type byte, a two-byte length and then the payload. The reader parses
 * frames, answers type 6 itself and passes other payloads to the menu or the play state according
 * to the canvas state. Any failure that is not a deliberate close tears the connection down and
 * reports code -1 to that screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketClient implements Runnable {

    public String serverUrl = "socket://server.example:10000";
    public StreamConnection connection;
    public InputStream input;
    public OutputStream output;
    /**
     * Counts traffic in both directions, 4 header bytes plus the payload for every frame written
     * or read.
     */
    public int bytesSent = 0;
    public boolean connected = false;
    /**
     * Separates a deliberate close from a failure, so run's catch reports only unexpected errors.
     */
    public boolean closed =false;
    public Thread writerThread = null;
    public Thread readerThread = null;
    /**
     * Each entry is a two-row byte array: the first row holds the single type byte and the second
     * holds the payload.
     */
    public Vector outQueue = new Vector();
    /**
     * While true, the reader stops between frames and checks again every 100 ms.
     */
    public boolean paused=false;

    public final void start() {
        // Packets queued for an earlier connection are discarded before the new writer starts.
        outQueue.removeAllElements();
        writerThread = new Thread(this);
        writerThread.start();
    }

    public final void close() {
        try{
            System.out.println("Closing connection");
            throw new Exception("Close stacktrace");
        }catch(Exception err){
            err.printStackTrace();
        }
        // Set before the streams are closed, so the reads and writes that then fail in both
        // threads end quietly rather than reporting -1.
        closed = true;
        connected = false;
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        System.out.println("Connection closed");
    }

    public final void run() {
        try {
            // Both threads run this same method, and the thread's identity picks its role.
            // readerThread is assigned before it starts, so it never matches writerThread.
            if (Thread.currentThread() == writerThread) {
                System.out.println("Open");
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.close();
                }
                // Reset for the new connection so that its failures are reported again.
                closed = false;
                connection = (StreamConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
                input = connection.openInputStream();
                output = connection.openOutputStream();
                this.connected = true;
                System.out.println("Connected");
                readerThread = new Thread(this);
                readerThread.start();
                while (this.connected) {
                    // Waits on the same monitor that enqueuePacket notifies. The one-second
                    // timeout bounds the delay if a notify arrives while the queue is being
                    // drained.
                    synchronized (this.writerThread) {
                        this.writerThread.wait(1000);
                    }
                    while (this.outQueue.size() > 0) {
                        byte pkt[][] = (byte[][]) this.outQueue.elementAt(0);
                        System.out.println("write "+pkt[0][0]+" "+pkt[1].length);
                        // header: marker 42, packet type, little-endian payload length
                        this.output.write(new byte[]{(byte) 42,
                                    pkt[0][0],
                                    (byte) (pkt[1].length & 255),
                                    (byte) (pkt[1].length >> 8)});

                        this.output.write(pkt[1]);
                        this.output.flush();

                        // A 10-byte payload adds 14 to the count.
                        this.bytesSent += pkt[1].length + 2 + 2;
                        pkt[0] = null;
                        pkt[1] = null;
                        this.outQueue.removeElementAt(0);
                    }
                }

            } else {
                System.out.println("Reader started"+Thread.currentThread());
                // reader
                int magic;
                while (this.connected) {
                    if ((magic = IoVectorUtil.readUnsignedByte(this.input)) != 42) {
                        throw new IOException("Wrong packet " + magic);
                    }
                    byte type = (byte) IoVectorUtil.readUnsignedByte(this.input);
                    int len = IoVectorUtil.readUnsignedShort(this.input);
                    // The five spare bytes are never filled. A handler that reads exactly len
                    // bytes leaves available() at 5: with len 8 the buffer is 13 bytes and 5
                    // remain.
                    byte[] buff = new byte[len + 5];
                    int offset = 0;
                    int nread;
                    // read may return fewer bytes than asked, so it loops until the whole payload
                    // is in. End of stream ends the connection.
                    while (offset < len) {
                        if ((nread = this.input.read(buff, offset, len - offset)) == -1) {
                            throw new IOException("Cannot read packet");
                        }
                        offset += nread;

                    }
                    ByteArrayInputStream bis = new ByteArrayInputStream(buff);
                    System.out.println("Code "+type+" len "+len);
                    int expectedAvailableResult = -1;
                    // Type 6 is answered with an empty type 6 frame, and its payload is not read.
                    if (type == (byte) 6) {
                        this.enqueuePacket((byte) 6, new byte[0]);
                    } else if (Main.gameCanvas.state == 1) {
                        GameCanvas.menuScreen.onNetworkCommand(type, bis);
                    } else if (Main.gameCanvas.state == 3) {
                        expectedAvailableResult = GameCanvas.playState.handleMessage(type, bis);
                    }
                    // A handler result r of 0 or more skips len - r further bytes from wherever
                    // the handler stopped. With len 20 and r 5, 15 bytes are skipped.
                    if (expectedAvailableResult >= 0) {
                        bis.skip(len - expectedAvailableResult);

                    }

                    // Anything other than the 5 spare bytes left over means the handler read too
                    // little or too much. The difference and every buffer byte are sent to the
                    // server as log packets.
                    if (bis.available() != 5) {
                        this.sendLog("Left " + (-5 + bis.available()) + " bytes, code " + type + ", length = " + len);
                        for (int i=0;i<buff.length;i++){
                            this.sendLog("Byte "+buff[i]);
                        }
                    }
                    this.bytesSent += len + 2 + 2;
                    System.out.println("Traffic "+bytesSent);
                    while(this.paused){
                        System.out.println("Waiting");
                        Thread.sleep(100);
                    }
                }
            }

        } catch (Exception err) {
            System.out.println("Run out while loop, isClosed=" + closed);
            // After a deliberate close the loop exit is silent. Otherwise the connection is closed
            // and the active screen gets code -1 with a null stream.
            if (!closed) {
                try {
                    close();
                } catch (Exception err2) {
                }
                err.printStackTrace();
                try {
                    if (Main.gameCanvas.state == 1) {
                        GameCanvas.menuScreen.onNetworkCommand((byte) -1, null);
                    } else if (Main.gameCanvas.state == 3) {
                        GameCanvas.playState.handleMessage((byte) -1, null);
                    }
                } catch (Exception err3) {
                    err3.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs start to have run, since it locks on writerThread. Waking the writer makes it send the
     * packet without waiting out the one-second timeout.
     */
    public final void enqueuePacket(byte type, byte[] data) {
        this.outQueue.addElement(new byte[][]{{type}, data});
        synchronized (this.writerThread) {
            this.writerThread.notify();
        }
    }

    /**
     * Sends the text as a type 4 packet through the shared network client rather than a given
     * instance. Any error, including one from building the packet, is ignored.
     */
    public static void sendLog(final String text) {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IoVectorUtil.writeString(bos, text);
            System.out.println("Log " + text);
            GameCanvas.network.enqueuePacket((byte) 4, bos.toByteArray());
            bos.close();
        } catch (Exception err) {
        }
    }
}
