/*
 * Sends each written string as one UDP datagram, with ":-1:-1" appended, to a host and port fixed
 * at construction. Every write replaces the pending buffer and flushes at once, so no text builds
 * up between calls.
 */
package com.jaltatia.ses.mss;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class EventWriter extends Writer {
	private DatagramSocket m_socket;
	private byte[] m_buffer;
	private InetAddress m_address;
	/**
	 * Stays -1 if construction fails, which makes isValid false and flush a no-op.
	 */
	private int m_port = -1;
	
	public EventWriter() {
		this("localhost", 10000);
	}
	
	public EventWriter(String host, int port) {
		try {
			m_buffer = null;
			m_address = InetAddress.getByName(host);	            
			// Unbound socket; the first send binds it to an ephemeral local port.
			m_socket = new DatagramSocket((SocketAddress) null);
			
			// Set last, so a failed lookup or socket creation leaves the port at -1.
			m_port = port;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isValid() {
		 return m_port != -1;
	}
	
	public void close() {
		// The socket is null when the constructor failed.
		if (m_socket != null) m_socket.close();
	}
	
	public void flush() {
		// If we have no valid port, completely ignore
		if (m_port == -1) return;
		
		if (m_buffer != null) {
            DatagramPacket data = new DatagramPacket(m_buffer, 0, m_buffer.length, m_address, m_port );
            try {
				m_socket.send(data);
				// Cleared only after a successful send; a failed send keeps the bytes until the
				// next write overwrites them.
				m_buffer = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void write(char[] cbuf, int off, int len) {
		write(new String(cbuf, off, len));
	}
	
	public void write(String str) {
		// Encodes with the platform default charset.
		m_buffer = (str + ":-1:-1").getBytes();
		
		this.flush();
	}
}
