// Stand-in SMS connection for MicroEmulator, whose own sms Connection opens nothing:
// send() prints the address and the text to standard output. Must precede microemu-jsr-120 on the classpath.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
	private static final int TEXT_SEGMENT = 160;
	private static final int BINARY_SEGMENT = 140;

	private String m_address;
	private boolean m_closed;

	// MicroEmulator creates one with no arguments, then opens the URL on it
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		if (!name.startsWith("sms://")) throw new IllegalArgumentException("not an sms URL: " + name);
		Connection c = new Connection();
		c.m_address = name;
		return c;
	}

	public Message newMessage(String type)
	{
		return newMessage(type, m_address);
	}

	public Message newMessage(String type, String address)
	{
		SmsMessage m;
		if (TEXT_MESSAGE.equals(type)) m = new Text();
		else if (BINARY_MESSAGE.equals(type)) m = new Binary();
		else throw new IllegalArgumentException("message type: " + type);
		m.setAddress(address);
		return m;
	}

	public int numberOfSegments(Message msg)
	{
		int length = ((SmsMessage)msg).length();
		int size = (msg instanceof TextMessage) ? TEXT_SEGMENT : BINARY_SEGMENT;
		// Segments have a fixed 160 characters or 140 bytes, and the result is never 0, whereas
		// JSR-120 gives 0 for a message too long to send.
		return length == 0 ? 1 : (length + size - 1) / size;
	}

	public void send(Message msg) throws IOException
	{
		if (m_closed) throw new IOException("connection closed");
		if (msg == null) throw new NullPointerException();
		if (msg.getAddress() == null) throw new IllegalArgumentException("no address");
		((SmsMessage)msg).m_timestamp = new Date();
		System.out.println("SMS to " + msg.getAddress() + ": " + ((SmsMessage)msg).text());
	}

	public Message receive() throws IOException
	{
		throw new IOException("the SMS stand-in receives nothing");
	}

	public void setMessageListener(MessageListener listener) throws IOException
	{
		// The listener is dropped, so it is never notified as JSR-120 would notify it.
		if (m_closed) throw new IOException("connection closed");
	}

	public void close() throws IOException
	{
		m_closed = true;
	}

	private static abstract class SmsMessage implements Message
	{
		private String m_address;
		Date m_timestamp;

		public String getAddress() { return m_address; }
		public void setAddress(String address) { m_address = address; }
		public Date getTimestamp() { return m_timestamp; }

		abstract int length();
		abstract String text();
	}

	private static class Text extends SmsMessage implements TextMessage
	{
		private String m_text;

		public String getPayloadText() { return m_text; }
		public void setPayloadText(String data) { m_text = data; }

		int length() { return m_text == null ? 0 : m_text.length(); }
		String text() { return m_text == null ? "" : m_text; }
	}

	private static class Binary extends SmsMessage implements BinaryMessage
	{
		private byte[] m_data;

		public byte[] getPayloadData() { return m_data; }
		public void setPayloadData(byte[] data) { m_data = data; }

		int length() { return m_data == null ? 0 : m_data.length; }
		String text() { return "[" + length() + " bytes]"; }
	}
}
