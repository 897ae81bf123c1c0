/*
 * Encodes and decodes the header of the peer-to-peer UDP protocol. assemblePacket writes the "P2P"
 * magic, version, a rolling packet number, OS tag, library version, type, peer IDs, sequence and
 * size into a fresh 8030-byte buffer, low byte first, followed by the payload for Data packets.
 * analyzePacket reads the same layout back into the public fields, which each call overwrites, so
 * an instance holds only the last received packet.
 */
package jp.co.welrefen.p2pservice;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class P2PPacket {

	/**
	 * The header fields add up to 30 bytes: 3+1+1+1+2+2+2+1+3+4+4+2+2+2.
	 */
	public static final int P2P_PACKET_HEADER_SIZE = 30;
	public static final int P2P_PACKET_DATA_SIZE_MAX = 8000;
	public static final int P2P_PROTOCOL_VERSION = 3;
	
	/**
	 * Filled by analyzePacket; dstAddress and dstPort hold the sender of the received datagram.
	 */
	public InetAddress dstAddress;
	public int dstPort;
	public int protocolVersion;
	/**
	 * Incremented by each assemblePacket; analyzePacket also overwrites it with the received
	 * number, and later sends count on from that value.
	 */
	public int packetNo = 0;
	public char[] os;
	public int libraryVersion;
	public byte type;
	public long srcPeerId;
	public long dstPeerId;
	public int dataSeq;
	public int size;
	public byte[] data;
	
	/*
	 * P2P通信パケット構成
	 * 3byte   "P2P"固定
	 * 1byte   0x00
	 * 1byte   プロトコルバージョン
	 * 1byte   パディング
	 * 2byte   パケットのNo
	 * 2byte   OS種類（"AN"固定）
	 * 2byte   service library version （"3.6"なら36）
	 * 1byte   パケットタイプ
	 * 3byte   dummy
	 * 4byte   送信元peerid
	 * 4byte   宛先peerid
	 * 2byte   dataシーケンス番号
	 * 2byte   data size
	 * 2byte   dummy
	 * 最大8000byte data（Dataタイプのみ）
	 * 
	 * ヘッダは計30byte、バッファは8030byte
	 * 
	 */
	public DatagramPacket assemblePacket(InetAddress dstAddress, int dstPort, byte type,
											int dataSeq, long srcPeerId, long dstPeerId, byte[] data){
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "assemblePacket"); }

		// A new buffer per packet, because DatagramPacket uses the array without copying and
		// another thread may still be sending an earlier one.
		byte[] buffer = new byte[P2P_PACKET_HEADER_SIZE + P2P_PACKET_DATA_SIZE_MAX];

		int dataSize = data.length;
		int offset = 0;
		// Longer payloads are truncated, not split: 9000 bytes become 8000, for an 8030-byte
		// packet.
		if(P2P_PACKET_DATA_SIZE_MAX < dataSize){
			dataSize = P2P_PACKET_DATA_SIZE_MAX;
		}
		
		buffer[offset++] = 'P';
		buffer[offset++] = '2';
		buffer[offset++] = 'P';
		buffer[offset++] = 0x00;
		int protocolVersion = P2P_PROTOCOL_VERSION;
		buffer[offset++] = (byte)protocolVersion;
		buffer[offset++] = 0x00;		//パディング
		
		this.packetNo++;
		// Numbers run 1 to 65534, then 0, then 1 again, so 65535 is never sent.
		if(65535 <= this.packetNo){
			this.packetNo = 0;
		}
		// Low byte first: packet number 300 (0x012C) is written as 0x2C, 0x01.
		buffer[offset++] = (byte)(this.packetNo & 0x00ff);
		buffer[offset++] = (byte)((this.packetNo >> 8) & 0x00ff);

		char[] os = new char[]{'A', 'N'};
		buffer[offset++] = (byte)os[0];
		buffer[offset++] = (byte)os[1];

		// Every dot is removed before parsing, so "1.2.3" would give 123; a non-numeric version
		// string makes parseInt throw.
		int libraryVersion = Integer.parseInt(P2PService.P2PSERVICE_VERSION.replace(".", ""));
		buffer[offset++] = (byte)(libraryVersion & 0x00ff);
		buffer[offset++] = (byte)((libraryVersion >> 8) & 0x00ff);

		buffer[offset++] = type;
		buffer[offset++] = 0x00;		//パディング
		buffer[offset++] = 0x00;
		buffer[offset++] = 0x00;
		
		// Only the low 32 bits of each peer ID are sent; bytes2Long rebuilds them as a
		// non-negative long.
		buffer[offset++] = (byte)(srcPeerId & 0x000000ff);
		buffer[offset++] = (byte)((srcPeerId >> 8) & 0x000000ff);
		buffer[offset++] = (byte)((srcPeerId >> 16) & 0x000000ff);
		buffer[offset++] = (byte)((srcPeerId >> 24) & 0x000000ff);
		buffer[offset++] = (byte)(dstPeerId & 0x000000ff);
		buffer[offset++] = (byte)((dstPeerId >> 8) & 0x000000ff);
		buffer[offset++] = (byte)((dstPeerId >> 16) & 0x000000ff);
		buffer[offset++] = (byte)((dstPeerId >> 24) & 0x000000ff);
		
		// Only the low 16 bits of dataSeq fit: 70000 is sent as 4464.
		buffer[offset++] = (byte)(dataSeq & 0x00ff);
		buffer[offset++] = (byte)((dataSeq >> 8) & 0x00ff);
		buffer[offset++] = (byte)(dataSize & 0x00ff);
		buffer[offset++] = (byte)((dataSize >> 8) & 0x00ff);
		
		buffer[offset++] = 0x00;		//パディング
		buffer[offset++] = 0x00;
		
		//ヘッダ30byte + data
		int length = P2P_PACKET_HEADER_SIZE + dataSize;
		
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "send totalSize:" + length); }
		
		// Other types copy nothing, yet dataSize still counts in length, so their payload area is
		// sent as zeros.
		if(type == P2P.P2P_Type_Data){
			for(int i = 0; i < dataSize; i++){
				buffer[offset++] = data[i];
			}
		}
		
		DatagramPacket sendPacket = new DatagramPacket(buffer, length, dstAddress, dstPort);
		
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "dst address:" + dstAddress); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "dst port:" + dstPort); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "protocol version:" + protocolVersion); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "packet no:" + this.packetNo); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "os:" + new String(os)); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "library version:" + libraryVersion); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "send packet type:" + type); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "src peerid:" + srcPeerId); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "dst peerid:" + dstPeerId); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "data seq:" + dataSeq); }
		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "data size:" + dataSize); }
		
		return sendPacket;
	}//assemblePacket
	
	/**
	 * Returns false when the "P2P" magic is missing, the version differs, or a Data size exceeds
	 * the bytes received; fields set before the failing check keep their new values.
	 */
	public boolean analyzePacket(DatagramPacket packet){
		boolean result = false;
		byte[] data;
		int offset = 0;

		if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "analyzePacket"); }

		// getData is the whole receive buffer; only the Data branch compares against getLength.
		data = packet.getData(); 
		
		if( (data[offset] == 'P') &&
			(data[offset+1] == '2') &&
			(data[offset+2] == 'P')){
			offset += 3;
			
			InetSocketAddress socketAddress = (InetSocketAddress)packet.getSocketAddress();
			this.dstAddress = socketAddress.getAddress();
			this.dstPort = socketAddress.getPort();
			
			// Bytes 4 and 5 are read as version low and padding high, so version 3 with zero
			// padding gives 3; the offset then passes bytes 3 to 5 to reach the packet number at
			// 6.
			this.protocolVersion = bytePair2Int(data[offset+1], data[offset+2]);
			offset += 2;
			offset++;			//パディング
			
			if(this.protocolVersion != P2P_PROTOCOL_VERSION){
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "対応するプロトコル(" + P2P_PROTOCOL_VERSION + ")と異なるバージョン(" + this.protocolVersion + ")のパケットを受信"); }
			}else{
				this.packetNo = bytePair2Int(data[offset], data[offset+1]);
				offset += 2;
				
				this.os = new char[2];
				this.os[0] = (char)data[offset++];
				this.os[1] = (char)data[offset++];

				this.libraryVersion = bytePair2Int(data[offset], data[offset+1]);
				offset += 2;
				
				this.type = data[offset++];
				offset += 3;			//パディング
				
				byte[] byteLong = new byte[4];
				byteLong[0] = data[offset+0];
				byteLong[1] = data[offset+1];
				byteLong[2] = data[offset+2];
				byteLong[3] = data[offset+3];
				this.srcPeerId = bytes2Long(byteLong);
				offset += 4;
				
				byteLong[0] = data[offset+0];
				byteLong[1] = data[offset+1];
				byteLong[2] = data[offset+2];
				byteLong[3] = data[offset+3];
				this.dstPeerId = bytes2Long(byteLong);
				offset += 4;
	
				this.dataSeq = 0;
				this.size = 0;
				// The sequence is read for Data and DataAck, size and payload only for Data; for
				// other types data keeps the previous packet's array.
				if(type == P2P.P2P_Type_Data){
					this.dataSeq = bytePair2Int(data[offset], data[offset+1]);
					offset += 2;
					this.size = bytePair2Int(data[offset], data[offset+1]);
					offset += 2;
					offset += 2;			//パディング
					
					// offset is 30 here, so a 530-byte datagram allows a size of at most 500.
					if(this.size > packet.getLength() - offset){
						if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "data sizeが受信長を超えている(" + this.size + ")"); }
						this.size = 0;
						return false;
					}
					
					this.data = new byte[this.size];
					for(int i = 0; i < this.size; i++){
						this.data[i] = data[i + offset];
					}
				}else if(type == P2P.P2P_Type_DataAck){
					this.dataSeq = bytePair2Int(data[offset], data[offset+1]);
					offset += 2;
				}else{
					//PunchやHealthなどはそのまま通す
				}
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "dst address:" + dstAddress); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "dst port:" + dstPort); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "protocol version:" + this.protocolVersion); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "packet no:" + this.packetNo); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "os:" + new String(os)); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "library version:" + libraryVersion); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "recieve packet type:" + type); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "srcPeerId:" + srcPeerId); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "dstPeerId:" + dstPeerId); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "data seq:" + dataSeq); }
				if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "data size:" + this.size); }
				
				result = true;
			}
		}else{
			if(P2PService.P2P_VERBOSE){ Log.v("P2PPacket", "パケットヘッダが不正"); }
		}
		
		return result;
	}//analyzePacket
	
	/**
	 * Masking with 0xff undoes sign extension: 0x2C, 0x01 gives 300 and 0xFF, 0xFF gives 65535,
	 * not a negative.
	 */
	private int bytePair2Int(byte byte1, byte byte2){
		return ((0x00ff & byte2)  << 8) + (0x00ff & byte1);
	}
	
	private long bytes2Long(byte[] bytes){
		// Bytes FF FF FF FF give 4294967295: the top shift happens in long.
		return ((0x000000ffL & bytes[3]) << 24) + ((0x000000ff & bytes[2]) << 16) + ((0x000000ff & bytes[1]) << 8) + (0x000000ff & bytes[0]);
	}
}
