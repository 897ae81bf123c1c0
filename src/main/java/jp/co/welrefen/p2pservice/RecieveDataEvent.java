package jp.co.welrefen.p2pservice;

/**
 * Carries the sender peer id and the payload of received data to RecieveDataListener.
 */
public class RecieveDataEvent {
	/**
	 * Both fields stay null until their setters are called.
	 */
	private Long srcPeerId;
	private byte[] data;
	
	public void setSrcPeerId(Long srcPeerId){
		this.srcPeerId = srcPeerId;
	}
	public Long getSrcPeerId(){
		return this.srcPeerId;
	}
	public void setData(byte[] data){
		this.data = data;
	}
	
	public byte[] getData(){
		return this.data;
	}
}
