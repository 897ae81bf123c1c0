/*
 * Carries one NAT discovery result, with P2P availability, peer ID, public and local address and
 * port, and NAT type, to NATInfoListener callbacks, and prints the addressing fields as text.
 * Integer fields start at -1 and strings at null; toString shows either as unknown.
 */
package jp.co.welrefen.p2pservice;

public class NATInfoEvent {
	private boolean isP2PAvailable = false;
	private Integer id = -1;
	private String globalIp;
	private Integer globalPort = -1;
	private String localIp;
	private Integer localPort = -1;
	private String natType;
	
	public void setP2PAvailable(boolean isP2PAvailable){
		this.isP2PAvailable = isP2PAvailable;
	}
	
	public boolean isP2PAvailable(){
		return this.isP2PAvailable;
	}
	
	public void setId(Integer id){
		this.id = id;
	}
	
	public Integer getId(){
		return this.id;
	}
	
	public void setGlobalIp(String globalIp){
		this.globalIp = globalIp;
	}
	
	public String getGlobalIp(){
		return this.globalIp;
	}

	
	public void setLocalPort(Integer localPort){
		this.localPort = localPort;
	}
	
	public Integer getLocalPort(){
		return this.localPort;
	}

	public void setLocalIp(String localIp){
		this.localIp = localIp;
	}
	
	public String getLocalIp(){
		return this.localIp;
	}
	
	public void setGlobalPort(Integer globalPort){
		this.globalPort = globalPort;
	}
	
	public Integer getGlobalPort(){
		return this.globalPort;
	}
	
	public void setNatType(String natType){
		this.natType = natType;
	}
	
	public String getNatType(){
		return this.natType;
	}
	
	/**
	 * Prints five labelled lines; the NAT type and availability flag are not included, and a port
	 * or ID of 0 or below prints as unknown.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("peer id: ");
		// id, globalPort and localPort are unboxed for these comparisons, so setting any of them
		// to null makes toString throw NullPointerException.
		if(id > 0){
			sb.append(id.toString());
		}else{
			sb.append("unknown");
		}
		sb.append("\n");
		
		sb.append("public ip address: ");
		if(globalIp != null){
			sb.append(globalIp);
		}else{
			sb.append("unknown");
		}
		sb.append("\n");
		
		sb.append("public port: ");
		if(globalPort > 0){
			sb.append(globalPort.toString());
		}else{
			sb.append("unknown");
		}
		sb.append("\n");
		
		sb.append("local ip address: ");
		if(localIp != null){
			sb.append(localIp);
		}else{
			sb.append("unknown");
		}
		sb.append("\n");
		
		sb.append("local port: ");
		if(localPort > 0){
			sb.append(localPort.toString());
		}else{
			sb.append("unknown");
		}
		sb.append("\n");
		
		return sb.toString();
	}
}
