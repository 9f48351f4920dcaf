/*
 * Network checks. testConnection opens and closes a TCP connection and signals failure by
 * IOException. isLocalHost decides whether a host name resolves to this machine.
 * isServerSocketFree probes a port by binding a server channel and then releasing it. The last two
 * turn every failure into false after logging, and the probe closes its channel through close on
 * every path.
 */
package com.oblavel.codebeamer.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SocketUtils {
    private final static Logger logger = Logger.getLogger(SocketUtils.class);

    /**
     * Test to connect to the given socket.
     * 
     * @throws IOException
     */
    public static void testConnection( String host, int port ) throws IOException {
        Socket sock = new Socket();
        // Use a fixed connect timeout of 3 seconds
        sock.connect( new InetSocketAddress( host, port ), 3000 );
        // Reached only when the connection succeeds within 3000 ms; a refused port, an
        // unresolvable host or a timeout surfaces as IOException instead.
        sock.close();
    }

    /**
     * @return true if the host refers to this machine: an any-local or loopback
     *         address, or the address of a local network interface
     */
    public static boolean isLocalHost( String host ) {
        boolean result = false;
        try {
            if(logger.isDebugEnabled()){
                logger.debug( "Checking if host <" + host + "> is localhost?" );
            }

            // A null or blank host gives false without any lookup.
            if ( !StringUtils.isBlank( host ) ) {
                // Resolving may perform a DNS lookup; an unknown host throws, and the catch below
                // turns that into false.
                InetAddress addr = InetAddress.getByName( host );
                if ( addr.isAnyLocalAddress() || addr.isLoopbackAddress() ) {
                    result = true;
                }
                else {
                    // An address that is neither wildcard nor loopback counts as local only if a
                    // network interface of this machine holds it, such as the machine's own LAN
                    // address.
                    result = ( NetworkInterface.getByInetAddress( addr ) != null );
                }
            }
        }
        catch ( Throwable th ) {
            logger.warn( "Can not check if host <" + host + "> is local-host", th );
        }

        if(logger.isDebugEnabled()){
            logger.debug("Host <"+host+"> is  local-host:" + result );
        }
        return result;
    }

    /** True if Server-Socket can be allocated on the given port. */
    public static boolean isServerSocketFree( int port ) {
        ServerSocketChannel serverSocketChannel = null;
        try {
            if(logger.isDebugEnabled()){
                logger.debug("Checking if port " + port + " is free to use as ServerSocket" );
            }
            serverSocketChannel = ServerSocketChannel.open();
            // Binds on the wildcard address; if the port is in use, bind throws and the result is
            // false. Port 0 lets the system pick a free port, so it always reports free.
            serverSocketChannel.socket().bind(new InetSocketAddress(port));
            serverSocketChannel.configureBlocking(false);
            // In non-blocking mode accept returns at once when no connection is pending, so the
            // probe does not wait.
            serverSocketChannel.accept();
            return true;

        } catch (Throwable th) {
            if(logger.isDebugEnabled()){
                logger.debug("Failed to allocate server-port " + port, th);
            }
            return false;
        }
        finally{
            // Runs after the return value is decided, so the port is released again before the
            // caller tries to use it.
            close(serverSocketChannel);
        }
    }

    /**
     * A null channel is ignored; a failure to close is logged at info and not rethrown.
     */
    public static void close(ServerSocketChannel serverSocketChannel) {
        // close it anyway
        if(serverSocketChannel != null){
            try {
                serverSocketChannel.close();
            } catch (IOException ex) {
                logger.info( "Failed to close ServerSocketChannel:"+serverSocketChannel, ex);
            }
        }
    }
}
