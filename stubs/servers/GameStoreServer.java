// Stand-in for the two com.cyreria.gamestore servers, which can't be had here: the catalogue server
// (the POST ops 0, 1 and 2 of moregames.HelperThread) and the hiscores server (the add/nearest/portion
// GETs of hiscores.HiScoresModule). It serves the "online" section of /gs_moregames.bin (games,
// categories, navigation, category contents) with blank screenshots, and keeps the scores it is sent
// in memory. Start: java -cp target/classes servers.GameStoreServer [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class GameStoreServer
{
	private final HttpServer m_server;
	private final Map<Integer, Object> m_catalogue = new HashMap<Integer, Object>();
	// table name -> scores, best first: {name, score}
	private final Map<String, List<Object[]>> m_tables = new TreeMap<String, List<Object[]>>();

	public GameStoreServer(int port) throws IOException
	{
		readCatalogue("online");
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/catalogue", this::catalogue);
		m_server.createContext("/hiscores", this::hiscores);
		m_server.start();
	}

	public int getPort() { return m_server.getAddress().getPort(); }

	public void stop() { m_server.stop(0); }

	public static void main(String[] args) throws IOException
	{
		GameStoreServer s = new GameStoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
		System.out.println("GameStore servers: http://127.0.0.1:" + s.getPort() + "/catalogue and /hiscores");
	}

	// POST: op byte, catalogue version; op 0: lang, content size; op 1: code, lang, size; op 2: code, size
	private void catalogue(HttpExchange ex) throws IOException
	{
		DataInputStream in = new DataInputStream(ex.getRequestBody());
		int op = in.readByte();
		in.readUTF();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		if (op == 0)
		{
			in.readUTF();
			in.readUTF();
			write(out, m_catalogue.get(2));
			write(out, m_catalogue.get(1));
			write(out, m_catalogue.get(3));
			write(out, m_catalogue.get(4));
		}
		else
		{
			String code = in.readUTF();
			if (op == 1) in.readUTF();
			String size = in.readUTF();
			Object[] game = null;
			for (Object g : (Object[])m_catalogue.get(1))
				if (((Object[])g)[0].equals(code)) game = ((Object[])g).clone();
			if (game == null) write(out, op == 1 ? "" : "not");
			else if (op == 2) write(out, screenshot(size));
			else
			{
				game[5] = screenshot(size);
				write(out, game);
			}
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		new DataOutputStream(answer).writeInt(body.size());
		body.writeTo(answer);
		send(ex, answer.toByteArray());
	}

	// GET ?add=true|false&ap=&n=&s=&fl= (send score, nearest) or ?ap=&fl=&ff= (portion, ff from 1);
	// without ap: the tables as a text page (the WAP link)
	private void hiscores(HttpExchange ex) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String p : query.split("&"))
			{
				int eq = p.indexOf('=');
				if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
			}
		StringBuilder text = new StringBuilder();
		synchronized (m_tables)
		{
			String ap = q.get("ap");
			if (ap == null)
			{
				for (String t : m_tables.keySet())
					text.append(t).append('\n').append(lines(m_tables.get(t), 0, m_tables.get(t).size()));
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				send(ex, text.toString().getBytes("UTF-8"));
				return;
			}
			List<Object[]> table = m_tables.computeIfAbsent(ap, k -> new ArrayList<Object[]>());
			int count = q.containsKey("fl") ? Integer.parseInt(q.get("fl")) : 10;
			int from;
			if (q.containsKey("s"))
			{
				int score = decodeScore(q.get("s"));
				int pos = 0;
				while (pos < table.size() && (Integer)table.get(pos)[1] >= score) pos++;
				if ("true".equals(q.get("add"))) table.add(pos, new Object[] { q.containsKey("n") ? q.get("n") : "?", score });
				from = Math.max(0, Math.min(pos - count / 2, table.size() - count));
			}
			else from = Math.max(0, (q.containsKey("ff") ? Integer.parseInt(q.get("ff")) : 1) - 1);
			text.append(lines(table, from, count));
		}
		byte[] b = text.toString().getBytes("UTF-8");
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer);
		out.writeByte(0);
		out.writeInt(b.length);
		out.write(b);
		send(ex, answer.toByteArray());
	}

	private static String lines(List<Object[]> table, int from, int count)
	{
		StringBuilder s = new StringBuilder();
		for (int i = from; i < table.size() && i < from + count; i++)
			s.append(i + 1).append(". ").append(table.get(i)[0]).append(' ').append(table.get(i)[1]).append('\n');
		return s.toString();
	}

	// "s": (score + 1) * 7 + 61 in base 51, least significant digit first, 'A'..'Z' = 0..25, 'a'..'y' = 26..50
	private static int decodeScore(String s)
	{
		long v = 0;
		for (int i = s.length() - 1; i >= 0; i--)
		{
			char c = s.charAt(i);
			v = v * 51 + (c >= 'a' ? c - 'a' + 26 : c - 'A');
		}
		return (int)((v - 61) / 7 - 1);
	}

	private static byte[] screenshot(String size) throws IOException
	{
		int x = size.indexOf('x');
		BufferedImage img = new BufferedImage(Integer.parseInt(size.substring(0, x)), Integer.parseInt(size.substring(x + 1)), BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < img.getWidth(); i++)
			for (int j = 0; j < img.getHeight(); j++) img.setRGB(i, j, 0x3060A0);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	private static void send(HttpExchange ex, byte[] b) throws IOException
	{
		ex.sendResponseHeaders(200, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	// the file: sections of (name, length, records); a record: int key, typed object
	private void readCatalogue(String section) throws IOException
	{
		InputStream is = GameStoreServer.class.getResourceAsStream("/gs_moregames.bin");
		DataInputStream in = new DataInputStream(is);
		while (!section.equals(read(in))) in.skipBytes(in.readInt());
		byte[] records = new byte[in.readInt()];
		in.readFully(records);
		DataInputStream r = new DataInputStream(new ByteArrayInputStream(records));
		while (r.available() > 0) m_catalogue.put(r.readInt(), read(r));
		is.close();
	}

	// typed object: 0 string, 2 raw bytes, 3 array (count, objects); then int length and the data
	private static Object read(DataInputStream in) throws IOException
	{
		int type = in.readByte();
		int length = in.readInt();
		if (type == 3)
		{
			Object[] a = new Object[in.readInt()];
			for (int i = 0; i < a.length; i++) a[i] = read(in);
			return a;
		}
		byte[] b = new byte[length];
		in.readFully(b);
		return type == 0 ? new String(b, "UTF-8") : b;
	}

	private static void write(DataOutputStream out, Object o) throws IOException
	{
		if (o instanceof Object[])
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(body);
			d.writeInt(((Object[])o).length);
			for (Object e : (Object[])o) write(d, e);
			out.writeByte(3);
			out.writeInt(body.size());
			body.writeTo(out);
			return;
		}
		byte[] b = o instanceof String ? ((String)o).getBytes("UTF-8") : (byte[])o;
		out.writeByte(o instanceof String ? 0 : 2);
		out.writeInt(b.length);
		out.write(b);
	}
}
