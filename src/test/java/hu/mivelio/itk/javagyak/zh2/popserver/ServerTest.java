/*
 * Drives the server over real sockets on localhost port 110 and checks its line-based, POP-style
 * replies. Each ServerTest object made by connect acts as one client connection. connect opens the
 * socket and checks the greeting, send writes one line and returns one reply line, and login runs
 * USER and PASS on a new connection. All tests share the one server started in startServer, so
 * several clients can be open at once.
 */
package hu.mivelio.itk.javagyak.zh2.popserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {

	private Socket socket;
	private BufferedReader reader;
	private PrintWriter writer;

	@BeforeClass
	public static void startServer() throws IOException
	{
		// The port is fixed, so one server for the whole class
		Server.main(new String[0]);
	}

	private static ServerTest connect() throws IOException
	{
		ServerTest client = new ServerTest();
		client.socket = new Socket("localhost", 110);
		// A five-second read timeout makes a missing reply fail with an exception instead of
		// hanging the test.
		client.socket.setSoTimeout(5000);
		client.reader = new BufferedReader(new InputStreamReader(
				client.socket.getInputStream()));
		client.writer = new PrintWriter(client.socket.getOutputStream(), true);
		assertTrue(client.reader.readLine().startsWith("+OK "));
		return client;
	}

	private String send(String line) throws IOException
	{
		// The CRLF ending is written explicitly because println would use the platform separator.
		writer.print(line + "\r\n");
		writer.flush();
		// Only the first reply line is read, so a multi-line reply such as RETR leaves the rest
		// for the caller.
		return reader.readLine();
	}

	private static ServerTest login(String username, String code) throws IOException
	{
		ServerTest client = connect();
		assertEquals("+OK Great, send me your Neptun code", client.send("USER " + username));
		assertEquals("+OK Successful login, have a nice day!", client.send("PASS " + code));
		return client;
	}

	private int messageCount() throws IOException
	{
		// For a reply like "+OK 3", the second space-separated token gives 3.
		String[] stat = send("STAT").split(" ");
		assertEquals("+OK", stat[0]);
		return Integer.parseInt(stat[1]);
	}

	@Test
	public void sessionOfTwoUsers() throws IOException
	{
		ServerTest anna = login("kiss_anna", "AB12CD");
		ServerTest bela = login("nagy_bela", "XY34ZW");
		int count = anna.messageCount();
		assertTrue(count >= 1 && count <= 10);

		assertEquals("+OK ", anna.send("RETR " + count));
		assertEquals("MessageID=\"" + count + "\"", anna.reader.readLine());
		String line;
		boolean greeted = false;
		// The body ends at a line holding a single dot, and the greeting may be on any line before
		// it.
		while (!".".equals(line = anna.reader.readLine()))
		{
			greeted |= "Szervusz kiss_anna!".equals(line);
		}
		assertTrue(greeted);

		assertEquals("+OK Bye", anna.send("QUIT"));
		assertNull(anna.reader.readLine());
		// A client hanging up without QUIT is let go too
		ServerTest gone = connect();
		// Closing only the output side sends end of stream while the client can still read how the
		// server reacts.
		gone.socket.shutdownOutput();
		assertNull(gone.reader.readLine());
		// The other user is still served
		bela.messageCount();
		assertEquals("+OK Bye", bela.send("QUIT"));
	}

	@Test
	public void loginErrors() throws IOException
	{
		ServerTest client = connect();
		assertEquals("-ERR Bad request", client.send("USER"));
		assertEquals("-ERR Bad request", client.send("USER kiss anna"));
		assertEquals("-ERR No such user", client.send("USER nobody"));
		// The command and the user name are accepted in any letter case.
		assertEquals("+OK Great, send me your Neptun code", client.send("user KISS_ANNA"));
		assertEquals("-ERR Cannot parse password command!", client.send("PASS"));
		assertEquals("-ERR Authentication failed, wrong Neptun code!", client.send("PASS XY34ZW"));
		assertEquals("+OK Successful login, have a nice day!", client.send("pass ab12cd"));
		client.send("QUIT");
	}

	@Test
	public void commandErrors() throws IOException
	{
		ServerTest client = login("kiss_anna", "AB12CD");
		int count = client.messageCount();
		assertEquals("-ERR No such message", client.send("RETR 0"));
		// Valid numbers run from 1 to count, so both 0 and count plus one are out of range.
		assertEquals("-ERR No such message", client.send("RETR " + (count + 1)));
		// This value is beyond int range, so it gets a parse error rather than "No such message".
		assertEquals("-ERR Error while parsing number!", client.send("RETR 99999999999"));
		assertEquals("-ERR Unknown command!", client.send("DELE 1"));
		client.send("QUIT");
	}

}
