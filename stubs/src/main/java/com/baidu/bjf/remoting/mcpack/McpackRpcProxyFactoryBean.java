package com.baidu.bjf.remoting.mcpack;

import org.springframework.remoting.support.UrlBasedRemoteAccessor;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: an mcpack-RPC client. mcpack-RPC is the maker's own protocol and is not rebuilt: this holds only the
 * service URL and interface.
 */
public class McpackRpcProxyFactoryBean extends UrlBasedRemoteAccessor {
}
