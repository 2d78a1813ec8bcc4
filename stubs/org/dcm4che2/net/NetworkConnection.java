// Stand-in for the DICOM toolkit (dcm4che2 net API), written from PS3.7 and PS3.8.
package org.dcm4che2.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

/** A host and port: the remote end of an association, or the local listener of a device. */
public class NetworkConnection {

	private String hostname;
	private int port = -1;
	private int connectTimeout = 0;
	private boolean tcpNoDelay = true;
	private Device device;
	private ServerSocket serverSocket;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	void setDevice(Device device) {
		this.device = device;
	}

	/** True once a port is set. */
	public boolean isListening() {
		return port > 0;
	}

	/** Listens and accepts associations for the device's application entity on the executor's threads. */
	public synchronized void bind(final Executor executor) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(hostname == null ? new InetSocketAddress(port) : new InetSocketAddress(hostname, port));
		serverSocket = server;
		executor.execute(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						socket.setTcpNoDelay(tcpNoDelay);
						executor.execute(new Runnable() {
							public void run() {
								Association.accept(socket, device.getNetworkApplicationEntity(), executor);
							}
						});
					} catch (IOException closed) {
						return;
					}
				}
			}
		});
	}

	public synchronized void unbind() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ignored) {
		}
		serverSocket = null;
	}
}
