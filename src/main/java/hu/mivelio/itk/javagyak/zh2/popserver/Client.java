package hu.mivelio.itk.javagyak.zh2.popserver;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Client extends Thread {

	private Socket socket;
	private BufferedReader reader;
	private PrintWriter writer;
	private Server server;
	private String username;
	private String password;
	private int myMessageNumber;
	private int myMessageSize = 0;

	private Pattern usernamePattern = Pattern.compile(
			"\\s*USER\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE),
			passwordPattern = Pattern.compile("\\s*PASS\\s+(\\w+)\\s*",
					Pattern.CASE_INSENSITIVE),
			quitPattern = Pattern.compile("\\s*QUIT\\s*",
					Pattern.CASE_INSENSITIVE),
			statPattern = Pattern.compile("\\s*STAT\\s*",
					Pattern.CASE_INSENSITIVE),
			retrPattern = Pattern.compile("\\s*RETR\\s+(\\d+)\\s*",
					Pattern.CASE_INSENSITIVE);


	public Client(Server server, Socket socket) throws IOException
	{
		this.server = server;
		this.socket = socket;
		// Generate message layout
		Random random = new Random();
		myMessageNumber = random.nextInt(10) + 1;
		for (int i = 0; i < myMessageNumber; ++i)
		{
			myMessageSize += random.nextInt(10) + 1;
		}
		reader = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));
		writer = new PrintWriter(socket.getOutputStream(), true); // autoflush
	}

	@Override
	public void run()
	{
		try
		{
			// Connection established
			write(generateOkMessage("Successfully connected, you can log in now"));

			// Read username
			Matcher matcher = usernamePattern.matcher(read());
			while (!matcher.matches()) // Bad username string, we loop until we
										// have a good one
			{
				write(generateErrMessage("Bad request"));
				matcher = usernamePattern.matcher(read());
			}
			username = matcher.group(1); // Group 0 is the whole match
			while (!server.validateUserName(username)) // The username is not
														// valid
			{
				write(generateErrMessage("No such user"));

				matcher = usernamePattern.matcher(read());
				while (!matcher.matches()) // Bad username string, we loop until
											// we have a good one
				{
					write(generateErrMessage("Bad request"));
					matcher = usernamePattern.matcher(read());
				}
				username = matcher.group(1); // Group 0 is the whole match
			}

			write(generateOkMessage("Great, send me your Neptun code"));
			// Read password
			matcher = passwordPattern.matcher(read());
			while (!matcher.matches()) // Bad password string, we loop until we
										// have a good one
			{
				write(generateErrMessage("Cannot parse password command!"));
				matcher = passwordPattern.matcher(read());
			}
			password = matcher.group(1); // Group 0 is the whole match
			while (!server.validateUser(username, password)) // The username and
																// password pair
																// is not valid
			{
				write(generateErrMessage("Authentication failed, wrong Neptun code!"));

				matcher = passwordPattern.matcher(read());
				while (!matcher.matches()) // Bad password string, we loop until
											// we have a good one
				{
					write(generateErrMessage("Cannot parse password command!"));
					matcher = passwordPattern.matcher(read());
				}
				password = matcher.group(1); // Group 0 is the whole match
			}

			write(generateOkMessage("Successful login, have a nice day!"));

			String line;
			while (!quitPattern.matcher(line = read()).matches()) // Wait until
																	// we
																	// receive
																	// QUIT
																	// from the
																	// client
			{
				// Check for STAT
				matcher = statPattern.matcher(line);
				if (matcher.matches())
				{
					write(generateOkMessage(myMessageNumber + " " + myMessageSize));
				}
				else if ((matcher = retrPattern.matcher(line)).matches()) // Make
																			// sure
																			// the
																			// header
																			// is
																			// <RETR
																			// id>
				{
					try
					{
						int messageId = Integer.parseInt(matcher.group(1));
						if (messageId > 0 && messageId <= myMessageNumber) // Check
																			// Message
																			// id
																			// in
																			// range
						{
							write(generateOkMessage(""));
							write("MessageID=\"" + messageId + "\"");
							write("");
							write("Szervusz " + username + "!");
							write("");
							write("\"Ha ezt l\u00e1tod, j\u00f3 \u00faton haladsz.\" - Paulo Coelho");
							write("");
							write(".");
						}
						else
						// Invalid message number
						{
							write(generateErrMessage("No such message"));
						}
					}
					catch (NumberFormatException e)
					{
						write(generateErrMessage("Error while parsing number!"));
					}
				}
				else
				// If the header is unknown
				{
					write(generateErrMessage("Unknown command!"));
				}

			}
			write(generateOkMessage("Bye")); // QUIT sent by client
			socket.close();

		}
		catch (IOException e)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e1)
				{
					// We just wanna close the socket ...
				}
			}
		}
	}

	/**
	 * Generates a "+OK ..." message
	 * 
	 * @param message
	 *            - The thing after "+OK "
	 * @return The string "+OK <parameter message>"
	 */
	private static String generateOkMessage(String message)
	{
		return "+OK " + message;
	}

	/**
	 * Generates a "-ERR ..." message
	 * 
	 * @param message
	 *            - The thing after "-ERR "
	 * @return The string "-ERR <parameter message>"
	 */
	private static String generateErrMessage(String message)
	{
		return "-ERR " + message;
	}

	/**
	 * Writes a string to the client with CRLF at the end
	 * 
	 * @param message
	 *            - The message to send
	 */
	private void write(String message)
	{
		writer.write(message + "\r\n");
		writer.flush();
	}

	/**
	 * Read a trimmed line from the client
	 * 
	 * @return The string we have read
	 * @throws IOException
	 *             - Also when the client has closed the connection
	 */
	private String read() throws IOException
	{
		String line = reader.readLine();
		if (line == null)
		{
			throw new EOFException("Connection closed by client");
		}
		return line.trim();
	}

}
