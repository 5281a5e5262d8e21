package com.belrelia.audiobook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the podcast and audio web host, which cannot be reached here: a small HTTP server
 * on 127.0.0.1 that serves the files of a folder (stubs/host: the feed XML and its audio files)
 * with GET and HEAD. The app's feed and audio URLs point at it (http://127.0.0.1:8089/...).
 */
public final class PodcastHost
{
	private final File folder;
	private ServerSocket server;

	public PodcastHost(File folder)
	{
		this.folder = folder;
	}

	public void start(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket client = server.accept();
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								serve(client);
							}
						}).start();
					}
				}
				catch (IOException e)
				{
					// stopped
				}
			}
		}, "PodcastHost");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	private void serve(Socket client)
	{
		try
		{
			BufferedReader in = new BufferedReader(
				new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			while (true)
			{
				String header = in.readLine();
				if (header == null || header.isEmpty())
					break;
			}
			OutputStream out = client.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD")))
			{
				out.write(status("405 Method Not Allowed", "text/plain", 0));
				return;
			}
			String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8");
			File file = new File(folder, path);
			if (!file.isFile())
			{
				out.write(status("404 Not Found", "text/plain", 0));
				return;
			}
			out.write(status("200 OK", contentType(file.getName()), file.length()));
			if (parts[0].equals("GET"))
			{
				InputStream body = new FileInputStream(file);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = body.read(buffer)) != -1)
						out.write(buffer, 0, count);
				}
				finally
				{
					body.close();
				}
			}
			out.flush();
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
		{
			try
			{
				client.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	private static byte[] status(String status, String contentType, long length)
	{
		return ("HTTP/1.0 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: "
			+ length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".xml"))
			return "application/rss+xml";
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".wav"))
			return "audio/wav";
		if (name.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}
}
