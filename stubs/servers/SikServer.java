// Stand-in for the mcloud.sik hiscores server, which can't be had here. It speaks NetProtocol over
// HTTP POST (one request packet, the answer packets counted in the X-count header): it hands out
// gids and pins, answers a ping for a gid it handed out with a uid (it can't see the registration
// SMS, so the request for the gid stands for it), keeps the scores it is sent in memory and answers
// the tables from them, best first (the Facebook table is the top of the category).
// Start: java -cp target/classes servers.SikServer [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mcloud.sik.common.NetProtocol;

public class SikServer
{
	private final HttpServer m_server;
	private final List<String> m_pins = new ArrayList<String>();	// index + 1 = gid
	// appName/category -> scores, best first: {gid, nick, score}
	private final Map<String, List<Object[]>> m_tables = new HashMap<String, List<Object[]>>();

	public SikServer(int port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public int getPort() { return m_server.getAddress().getPort(); }

	public void stop() { m_server.stop(0); }

	public static void main(String[] args) throws IOException
	{
		SikServer s = new SikServer(args.length > 0 ? Integer.parseInt(args[0]) : 8182);
		System.out.println("SIK hiscores server: http://127.0.0.1:" + s.getPort() + "/");
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		DataInputStream in = new DataInputStream(ex.getRequestBody());
		in.readByte();
		int type = in.readByte();
		in.readFully(new byte[4]);
		List<Object> d = new ArrayList<Object>();
		for (int t; (t = in.read()) >= 0; ) d.add(readObject(in, t));
		System.out.println("SIK request " + type + " " + d);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = 1;
		if (type == 0)			// gid request: appName, language
		{
			m_pins.add("" + (1000 + (int)(Math.random() * 9000)));
			writePacket(out, 0, m_pins.size(), m_pins.get(m_pins.size() - 1));
		}
		else if (type == 4)		// ping: appName, gid
		{
			int gid = (Integer)d.get(1);
			if (gid >= 1 && gid <= m_pins.size()) writePacket(out, 2, 100 + gid);
			else count = 0;
		}
		else if (type == 1)		// scores: appName, category, gid, nick, score, hash, param, count
		{
			List<Object[]> t = table(d);
			int gid = (Integer)d.get(2), score = (Integer)d.get(4), n = (Integer)d.get(7);
			int i = 0;
			while (i < t.size() && (Integer)t.get(i)[2] >= score) i++;
			t.add(i, new Object[] { gid, (String)d.get(3), score });
			scores(out, t, gid, n);
		}
		else if (type == 3)		// nearest: appName, category, view, param, gid, count
			scores(out, table(d), (Integer)d.get(4), (Integer)d.get(5));
		else if (type == 2)		// portion: appName, category, view, param, from, count
			list(out, table(d), 0, (Integer)d.get(4), (Integer)d.get(5));
		else if (type == 5)		// Facebook: appName, category, view, login, gid
			list(out, table(d), 0, 0, 10);
		else
			count = 0;

		ex.getResponseHeaders().set("X-count", "" + count);
		ex.sendResponseHeaders(200, out.size() == 0 ? -1 : out.size());
		OutputStream os = ex.getResponseBody();
		out.writeTo(os);
		os.close();
	}

	private List<Object[]> table(List<Object> d)
	{
		return m_tables.computeIfAbsent(d.get(0) + "/" + d.get(1), k -> new ArrayList<Object[]>());
	}

	// the count lines around the best score of gid
	private void scores(ByteArrayOutputStream out, List<Object[]> t, int gid, int count) throws IOException
	{
		int pos = 0;
		while (pos < t.size() && !t.get(pos)[0].equals(gid)) pos++;
		if (pos == t.size())
		{
			list(out, t, 0, 0, count);
			return;
		}
		list(out, t, pos + 1, Math.max(0, Math.min(pos - count / 2, t.size() - count)), count);
	}

	// score list answer: [position, n, (place, nick, score) x n]
	private void list(ByteArrayOutputStream out, List<Object[]> t, int position, int from, int count) throws IOException
	{
		List<Object> l = new ArrayList<Object>();
		l.add(position);
		l.add(0);
		for (int i = Math.max(0, from); i < t.size() && i < from + count; i++)
		{
			l.add(i + 1);
			l.add(t.get(i)[1]);
			l.add(t.get(i)[2]);
		}
		l.set(1, (l.size() - 2) / 3);
		writePacket(out, 1, (Object)l.toArray());
	}

	// objects: type 0 string, 2 raw, 3 array (length, count, objects), 4 int; ints little-endian
	private static Object readObject(DataInputStream in, int type) throws IOException
	{
		int n = readInt(in);
		if (type == 4) return n;
		if (type == 3)
		{
			Object[] a = new Object[readInt(in)];
			for (int i = 0; i < a.length; i++) a[i] = readObject(in, in.read());
			return a;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return type == 0 ? new String(b, "UTF-8") : b;
	}

	private static int readInt(InputStream in) throws IOException
	{
		return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
	}

	private static void writePacket(ByteArrayOutputStream out, int type, Object... data) throws IOException
	{
		NetProtocol.writePacket(out, new NetProtocol.NetPacket((byte)type, data), "UTF-8");
	}
}
