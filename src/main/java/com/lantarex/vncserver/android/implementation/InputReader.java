/*
 * Moves bytes from the input stream to the server thread. Each pumpData pass takes a free buffer,
 * fills it with one read, sets its limit to the byte count and queues it on the server thread,
 * which later returns it through recycleBuffer. End of stream records a network error and marks
 * the core disconnected. interrupt closes the stream so that a read blocked in pumpData can end.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Reads into a pool of four 16384-byte buffers and hands each filled buffer to the server thread. Buffers
 * return through recycleBuffer, and reading blocks while all four are out.
 */
class InputReader extends DataPump
{
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");
    private InputStream input;
    /**
     * Free buffers only; a buffer handed to the server thread is absent from this list until it is
     * recycled.
     */
    private LinkedList<ByteBuffer> buffers;

    public InputReader(ServerThread serverThread, InputStream input)
    {
        super(serverThread);
        int n;
        this.input = input;
        buffers = new LinkedList<ByteBuffer>();
        for(n = 0; n < 4; n++)
            recycleBuffer(ByteBuffer.allocate(16384));
        setName("ReadPump");
    }

    /**
     * clear resets position to 0 and limit to capacity, undoing the limit that pumpData set.
     * notifyAll wakes a reader blocked in awaitBuffer. The constructor fills the pool with four
     * calls.
     */
    synchronized void recycleBuffer(ByteBuffer buffer)
    {
        buffer.clear();
        buffers.add(buffer);
        notifyAll();
    }

    /**
     * Returns null only once shouldContinue is false. InterruptedException is swallowed, so an
     * interrupt just makes the loop check shouldContinue again.
     */
    private synchronized ByteBuffer awaitBuffer()
    {
        ByteBuffer buffer;
        buffer = null;
        while(buffer == null && shouldContinue())
        {
            buffer = buffers.pollFirst();
            if(buffer == null)
                try
                {
                    wait();
                }
                catch(InterruptedException e) { }
        }

        return buffer;
    }

    @Override
    void pumpData()
        throws IOException, VncException
    {
        try
        {
            do
            {
                if(!shouldContinue())
                    return;
                ByteBuffer buffer = awaitBuffer();
                if(buffer == null)
                    return;
                // Reads straight into the backing array, so position stays 0. After a 100-byte
                // read, limit(100) leaves exactly those 100 bytes remaining for the server thread.
                byte block[] = buffer.array();
                int nbytes = input.read(block);
                // End of stream is recorded as an error and shuts the server thread down.
                if(nbytes < 0)
                {
                    LOGGER.info((new StringBuilder()).append("ReadPump: connection closed ").append(nbytes).toString());
                    serverThread.recordError(new VncException(VncServerCoreErrors.VNCSERVER_ERR_NETWORK));
                    serverThread.markCoreDisconnected();
                    return;
                }
                // A zero-byte read hands nothing on and returns the buffer to the pool at once.
                if(nbytes == 0)
                    recycleBuffer(buffer);
                else
                {
                    buffer.limit(nbytes);
                    serverThread.queueInput(buffer);
                }
            } while(true);
        }
        catch(IOException e)
        {
            // IOException propagates unchanged. Anything else, including errors from the server thread,
            // becomes VncException(102).
            throw e;
        }
        catch(Throwable e)
        {
            UndeclaredThrowableException wrapped = new UndeclaredThrowableException(e, "Throwable from bearer");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR, wrapped);
        }
    }

    @Override
    public void interrupt()
    {
        try
        {
            // Closing the stream unblocks a read stuck in pumpData. Close failures are only
            // logged, so super.interrupt still runs.
            input.close();
        }
        catch(IOException e)
        {
            LOGGER.severe((new StringBuilder()).append("Caught IOException from read stream close: ").append(e.toString()).toString());
        }
        catch(Throwable e)
        {
            LOGGER.severe((new StringBuilder()).append("Caught Throwable from read stream close: ").append(e.toString()).toString());
        }
        super.interrupt();
    }
}
