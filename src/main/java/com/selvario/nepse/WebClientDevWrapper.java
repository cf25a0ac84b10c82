/*
 * Builds an Apache HttpClient whose https scheme on port 443 uses a socket factory with a trust
 * manager that accepts any server certificate chain and a hostname verifier that allows any host.
 * The new client reuses the base client's connection manager and parameters. If building the
 * factory throws, the exception is printed and the base client is answered as it was.
 */
package com.selvario.nepse;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lets a client reach the development account server, whose certificate is self-signed.
 */
public class WebClientDevWrapper {

	public static HttpClient wrapClient(HttpClient base) {
		try {
			SSLSocketFactory socketFactory = new TrustingSocketFactory();
			socketFactory.setHostnameVerifier(new AllowAllHostnameVerifier());
			ClientConnectionManager manager = base.getConnectionManager();
			// The registry belongs to the shared connection manager, so the base client's https
			// scheme is replaced as well.
			manager.getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
			return new DefaultHttpClient(manager, base.getParams());
		} catch (Exception e) {
			e.printStackTrace();
			return base;
		}
	}

	private static class TrustingSocketFactory extends SSLSocketFactory {
		/**
		 * Initialised before the constructor body runs, so the init call below configures it;
		 * getInstance's checked exception leaves through the constructor's throws clause.
		 */
		private final SSLContext context = SSLContext.getInstance("TLS");

		TrustingSocketFactory() throws Exception {
			// The superclass gets a null keystore; both createSocket overrides below take their
			// sockets from this class's context instead.
			super((KeyStore) null);
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			context.init(null, new TrustManager[] { trustAll }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return context.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return context.getSocketFactory().createSocket();
		}
	}
}
