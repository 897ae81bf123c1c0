/*
 * Value object passed to FinishSendListener with a destination peer ID and sequence number; both
 * are null until set.
 */
package jp.co.welrefen.p2pservice;

public class FinishSendEvent {
	private Long dstPeerid;
	private Integer seq;
	
	public void setDstPeerId(Long dstPeerid){
		this.dstPeerid = dstPeerid;
	}
	public Long getDstPeerId(){
		return this.dstPeerid;
	}
	public void setSeq(Integer seq){
		this.seq = seq;
	}
	
	public Integer getSeq(){
		return this.seq;
	}
}
