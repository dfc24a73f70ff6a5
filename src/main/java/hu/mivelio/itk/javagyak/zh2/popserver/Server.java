/*
 * Builds a user table once from a tab-separated classpath resource, then accepts connections on
 * port 110 and starts one Client thread per socket. Each Client checks logins through
 * validateUserName and validateUser, which only read the shared map after construction.
 */
package hu.mivelio.itk.javagyak.zh2.popserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class Server extends Thread {

	public static boolean DEBUG = true;

	// The port which the server listens on
	private static final int PORT = 110;
	private static final String USERS_FILE = "/felhasznalok.txt";

	private ServerSocket socket;
	private HashMap<String, String> users;

	public static void main(String[] args) throws IOException
	{
		new Server().start();
	}

	public Server() throws IOException
	{
		socket = new ServerSocket(PORT);
		if (DEBUG)
		{
			System.out.println("Users database is loading");
		}
		users = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream(USERS_FILE)));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] user = line.split("\t");
			// Each line must hold a tab. Keys are lower-cased and values upper-cased, so
			// "Abc\tdef1" is stored as "abc" → "DEF1" and lookups ignore case.
			users.put(user[0].toLowerCase(), user[1].toUpperCase());
		}
		reader.close();
		if (DEBUG)
		{
			System.out.println("The database is ready");
			System.out.println("Server is listening on " + PORT);
		}
	}

	@Override
	public void run()
	{
		// Loops until the listening socket is closed; a failed accept is printed and retried.
		while (!socket.isClosed())
		{
			try
			{
				Socket s = socket.accept();
				new Client(this, s).start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean validateUserName(String username)
	{
		boolean ret = false;
		if (users.containsKey(username.toLowerCase()))
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * The username must already pass validateUserName, since get returns null for unknown names.
	 */
	public boolean validateUser(String username, String password)
	{
		boolean ret = false;
		// Keys are stored lower case, Neptun codes upper case
		if (users.get(username.toLowerCase()).equals(password.toUpperCase())) ret = true;
		return ret;
	}

}
