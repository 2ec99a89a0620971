/*
 * Apache HttpClient layered socket factory that opens TLS sockets from one lazily built SSLContext
 * and checks the server hostname. connectSocket opens a direct connection, and createSocket with
 * an existing socket layers TLS over it. Both paths end in verifyHostname, which closes the socket
 * and throws when the platform's default verifier rejects the host.
 */
package com.draratra.mytao.data.api.user;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FTEasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext	sslcontext	= null;

	/**
	 * Passing three nulls to init makes JSSE use its default key managers, trust managers and
	 * random source. Any failure is rethrown as an IOException that keeps only the message.
	 */
	private SSLContext createEasySSLContext() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(null, null, null);
			return context;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

	}

	/**
	 * Built on the first call and reused by every later socket from this factory.
	 */
	public SSLContext getSSLContext() throws IOException {
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}
		return this.sslcontext;
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
	                            HttpParams params) throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

		// A negative local port becomes 0, which lets the system pick one; e.g. a local address
		// with port -1 binds to that address on an ephemeral port.
		if ((localAddress != null) || (localPort > 0)) {
			int localport = localPort;

			if (localport < 0) {
				localport = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localport);
			sslSocket.bind(isa);
		}

		// A timeout of 0 from the params makes connect wait without limit, as Socket.connect
		// defines.
		sslSocket.connect(remoteAddress, connTimeout);
		sslSocket.setSoTimeout(soTimeout);
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	private static void verifyHostname(SSLSocket sslSocket, String host) throws IOException {
		// getSession starts the TLS handshake if it has not happened yet, so certificate
		// validation also runs at this point.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
			sslSocket.close();
			throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	/**
	 * Any two instances compare equal, consistent with the class-based hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		return ((obj != null) && obj.getClass().equals(FTEasySSLSocketFactory.class));
	}

	@Override
	public int hashCode() {
		return FTEasySSLSocketFactory.class.hashCode();
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}

}
