/*
 * Holds the tunnel settings the VPN service reads after connecting: four raw byte-array addresses,
 * a gateway hardware address and an MTU. Setters keep the caller's array reference and getters
 * hand back that same array.
 */
package com.telrivio.vpn;

public class SoftetherConfig {
    private byte[]  m_clientMacAddress;
    private byte[]  m_assignedIpAddress;
    private byte[]  m_subnetMask;
    private byte[]  m_dnsServerIpAddress;
    private byte[]  m_defaultGatewayMacAddress;
    /**
     * Starts at 1500 from the constructor; none of the accessors here change it.
     */
    private int     m_mtu;

    public SoftetherConfig() {
        m_mtu = 1500;
    }

    public void setClientMacAddress(final byte[] address) { m_clientMacAddress = address; }
    public byte[] clientMacAddress() { return m_clientMacAddress; }

    public void setAssignedIpAddress(final byte[] address) { m_assignedIpAddress = address; }
    public byte[] assignedIpAddress() { return m_assignedIpAddress; }

    /**
     * The service reads the first four bytes as a big-endian int and counts its set bits to get
     * the prefix length.
     */
    public void setSubnetMask(final byte[] address) { m_subnetMask = address; }
    public byte[] subnetMask() { return m_subnetMask; }

    public void setDnsServerIpAddress(final byte[] address) { m_dnsServerIpAddress = address; }
    public byte[] dnsServerIpAddress() { return m_dnsServerIpAddress; }

    public int mtu() { return m_mtu; }

    public void setDefaultGatewayMacAddress(final byte[] address) { m_defaultGatewayMacAddress = address; }
    public byte[] defaultGatewayMacAddress() { return m_defaultGatewayMacAddress; }
}
