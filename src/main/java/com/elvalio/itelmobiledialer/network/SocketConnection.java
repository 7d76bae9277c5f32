package com.elvalio.itelmobiledialer.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SocketConnection {
	

	private Socket socket;
	private boolean handshakeDone;
	
	public void connect(InetSocketAddress endpoint, int timeout) throws SocketException, IOException
	{
		
		socket = new Socket();
		socket.connect(endpoint, timeout);
		if(!socket.getTcpNoDelay())
	         socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		handshakeDone = false;
	
		performHandshake();
		
	}
	
	private void performHandshake() throws IOException
	{
		boolean serverHelloReceived;
		int iLength=0;
		try
		{
			socket.setSoTimeout(5000);
			ClientHelloBuilder.writeClientHello(socket.getOutputStream());
			// Whole headers and bodies, however they arrive; a server that closes ends the handshake.
			DataInputStream in = new DataInputStream(socket.getInputStream());
			serverHelloReceived = false;
			while(true)
			{
				byte[] recordHeaderBuff = new byte[10];
				in.readFully(recordHeaderBuff, 0, 5);
				if(recordHeaderBuff[0]==ClientHelloBuilder.HANDSHAKE)
				{
					iLength = (recordHeaderBuff[3]<<8 & 0xFF00) | (recordHeaderBuff[4] & 0x00FF);
					if(iLength==0)
						continue;
					byte[] handShakeBuff = new byte[recordHeaderBuff.length + iLength];
					in.readFully(handShakeBuff, 0, iLength);

					if(handShakeBuff[0]==0x02)
						continue;
					if(handShakeBuff[0]==0x0b)
						continue;
					// server key exchange
					if(handShakeBuff[0]==0x0c)
					{
						continue;
					}
					if(handShakeBuff[0]==0x0e)
					{
						byte[] recordBuff = ClientHelloBuilder.createRandomHandshakeRecord(socket.getOutputStream());
						
						byte[] recordBuff2 = ClientHelloBuilder.createChangeCipherSpec(socket.getOutputStream());
						
						byte[] recordBuff3 = ClientHelloBuilder.createEncryptedHandshake(socket.getOutputStream());
						{
							byte[] byteArr = new byte[3000];
							System.arraycopy(recordBuff, 0, byteArr, 0, recordBuff.length);
							System.arraycopy(recordBuff2, 0, byteArr, recordBuff.length, recordBuff2.length);
							System.arraycopy(recordBuff3, 0, byteArr, recordBuff.length+recordBuff2.length, recordBuff3.length);
							socket.getOutputStream().write(byteArr, 0, recordBuff.length+recordBuff2.length+recordBuff3.length);
						}
						
						socket.getOutputStream().flush();
						continue;
					}
					if(serverHelloReceived==true && iLength==40)
					{
						break;
					}
						
				}
				else if(recordHeaderBuff[0]==ClientHelloBuilder.CHANGE_CIPHER_SPEC)
				{
					iLength = (recordHeaderBuff[3]<<8 & 0xFF00) | (recordHeaderBuff[4] & 0x00FF);
					byte[] handShakeBuff = new byte[recordHeaderBuff.length + iLength];
					in.readFully(handShakeBuff, 0, iLength);
					if(handShakeBuff[0]==0x01)
						serverHelloReceived = true;
						
					continue;
				}
				else if(recordHeaderBuff[0]==ClientHelloBuilder.APPLICATION_DATA)
				{
					iLength = (recordHeaderBuff[3]<<8 & 0xFF00) | (recordHeaderBuff[4] & 0x00FF);
					byte[] handShakeBuff = new byte[recordHeaderBuff.length + iLength];
					in.readFully(handShakeBuff, 0, iLength);
				}
				
			}
			handshakeDone = true;
		}
		catch(Exception r)
		{
			r.printStackTrace();
			int iTimeout = socket.getSoTimeout();
			throw new SocketException(String.format("Handshaking failed due to timeout of %d sec.", iTimeout));
		}
	}
	 
	public void setReadTimeout(int timeout) throws IOException {
		
		socket.setSoTimeout(timeout);
		
	}
	
	public String getRemoteAddress()
	{
		return socket.getRemoteSocketAddress().toString();
	}
	
	public boolean isDisconnected()
	{
		if(socket == null || socket.isClosed() || !socket.isConnected()) {
			
			return true;
		}
			else {
			
			return false;
		}
			
	}
	
	/**
	 * @return Value of socket.isClosed();
	 */
	public boolean isSocketClosed()
	{
		return socket.isClosed();
	}
	
	public void send(byte[] srcBuf, int iOffset, int iLength) throws IOException
	{
			ClientHelloBuilder.writeApplicationData(srcBuf, iOffset, iLength, socket.getOutputStream());
	}
	
	public int receive(byte[] targetBuffer) throws IOException
	{
		
		if(targetBuffer.length<5)
			throw new IOException("Read Length too short. Length can not be less than 5");
		
		try {
			
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readFully(targetBuffer, 0, 5);
			int length = (targetBuffer[3]&0xFF)<<8 | (targetBuffer[4]&0xFF);	
			
			in.readFully(targetBuffer, 0, length);
			
			return length;
				
		}
			catch (SocketTimeoutException e) {
			
			throw new SocketTimeoutException("SocketTimeoutException reading data from: "+socket.getRemoteSocketAddress()+" LocalPort: "+socket.getLocalPort()+" Message: "+e.getMessage());
		}
			catch (IOException e) {
			
			throw new IOException("IOException reading data from: "+socket.getRemoteSocketAddress()+" LocalPort: "+socket.getLocalPort()+" Message: "+e.getMessage());
		}
			
	}
	
	public void close() throws IOException
	{
		socket.close();
		
	}
	

	
}
