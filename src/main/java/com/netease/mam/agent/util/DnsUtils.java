/*
 * Reaches an optional HTTP DNS library only through reflection, so the agent runs whether or not
 * that library is on the classpath. The static block looks up its classes and methods once. Each
 * query method first checks that its Method was found, then lazily gets the library's singleton
 * through getInstance, and returns null or 0 when either step fails. Cached lookups come back
 * wrapped in DnsEntity, so callers do not handle the library's own types.
 */
package com.netease.mam.agent.util;

import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 工具类，用来与dns模块交互，获取dns解析信息
 */
public class DnsUtils {
	/**
	 * Plain holder for one cached lookup: the resolved addresses and the DNS server that gave
	 * them. Either may stay null if reading it failed.
	 */
	public static class DnsEntity {
		private List<String> ipList;
		private String dnsServerIp;

		public List<String> getIpList() {
			return ipList;
		}
		
		void setIpList(List<String> ipList) {
			this.ipList = ipList;
		}

		public String getDnsServerIp() {
			return dnsServerIp;
		}
		
		void setDnsServerIp(String dnsServerIp) {
			this.dnsServerIp = dnsServerIp;
		}
	}

	private static final String REGEX_IPV4 = "^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})){3}$";

	private static Class httpdnsClass;
	private static Class dnsEntityClass;
	private static Method instanceMethod;
	private static Method serverListMethod;
	private static Method getHostByIpMethod;
	private static Method getEntityFromCacheMethod;
	private static Method getIpsMethod;
	private static Method getDnsServerIpMethod;
	private static Method getCnameByHostMethod;
	private static Method getVendorByHostMethod;
	private static Method getClientIpMethod;
	private static Method getClientLineMethod;
	private static Object httpdnsObject;

	static {
		// Core lookups share one try block, so if the library class is missing, all of them stay
		// null.
		try {
			httpdnsClass = Class.forName("com.netease.hearttouch.hthttpdns.HTHttpDNS");
			dnsEntityClass = Class.forName("com.netease.hearttouch.hthttpdns.model.DNSEntity");
			instanceMethod = httpdnsClass.getMethod("getInstance", new Class[] {});
			serverListMethod = httpdnsClass.getMethod("getServerIps", new Class[] {});
			getHostByIpMethod = httpdnsClass.getMethod("getHostsByIp", new Class[] { String.class });
			getEntityFromCacheMethod = httpdnsClass.getMethod("getEntityFromCache", new Class[] { String.class });
			getIpsMethod = dnsEntityClass.getMethod("getIps");
			getDnsServerIpMethod = dnsEntityClass.getMethod("getDnsServerIp");
		} catch (Exception e) {
		}
		// These methods are looked up separately, so a library build lacking them still leaves the
		// core methods usable. When the class itself is absent, the null class makes this block
		// fail too, and these stay null.
		try {
			getCnameByHostMethod = httpdnsClass.getMethod("getCnameByHost", new Class[] { String.class });
			getVendorByHostMethod = httpdnsClass.getMethod("getVendorByHost", new Class[] { String.class });
			getClientIpMethod = httpdnsClass.getMethod("getClientIP", new Class[] {});
			getClientLineMethod = httpdnsClass.getMethod("getClientLine", new Class[] {});
		} catch (Exception e) {
		}
	}

    public static boolean isIp(String host) {
        if (TextUtils.isEmpty(host) || (host.length() < 7) || (host.length() > 15)) {
            return false;
        }

        return host.matches(REGEX_IPV4);
    }

    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Returns null for an empty URL, a URL without a host, or a parse failure.
        try {
            Uri uri = Uri.parse(url);

            String host = null;
            if (uri != null) {
            	host = uri.getHost();
            }

            return host;
        } catch (Exception e) {
            return null;
        }
    }
    
	/**
	 * Synchronized so that concurrent first callers do not fetch the singleton at the same time; a
	 * failure leaves httpdnsObject null, which callers treat as unavailable.
	 */
	private synchronized static void getInstance() {
		if (httpdnsClass != null) {
			try {
				httpdnsObject = instanceMethod.invoke(null, new Object[] {});
			} catch (Exception e) {
			}
		}
	}
	
	public static List<String> getHttpDnsServerList() {
		if (serverListMethod == null) {
			return null;
		}
		if (httpdnsObject == null) {
			getInstance();
			if (httpdnsObject == null) {
				return null;
			}
		}	
		List<String> serverList = new ArrayList<String>();
		try {
			// If the call throws, the empty list created above is returned instead of null.
			serverList = (List<String>) serverListMethod.invoke(null, new Object[] {});
		} catch (Exception e) {
		}
		return serverList;
	}

	public static DnsEntity getDnsEntity(String url) {
		if (getEntityFromCacheMethod == null || url == null) {
			return null;
		}
		
		if (httpdnsObject == null) {
			getInstance();
			if (httpdnsObject == null) {
				return null;
			}
		}
		
		DnsEntity dnsEntity = new DnsEntity();
		try {
			// Returns null when the cache has no entry for the URL; if reading the entry throws, a
			// DnsEntity holding whatever fields were already set is returned.
			Object obEntity = getEntityFromCacheMethod.invoke(httpdnsObject, url);
			if (obEntity == null) {
				return null;
			}
			dnsEntity.setIpList((List<String>) getIpsMethod.invoke(obEntity));
			dnsEntity.setDnsServerIp((String) getDnsServerIpMethod.invoke(obEntity));
		} catch (Exception e) {
		}
		
		return dnsEntity;
	}
	
	public static List<String> getHostByIp(String ip) {
		if (getHostByIpMethod == null || ip == null) {
			return null;
		}
		
		if (httpdnsObject == null) {
			getInstance();
			if (httpdnsObject == null) {
				return null;
			}
		}
		List<String> hosts = new ArrayList<String>();
		try {
			hosts = (List<String>) getHostByIpMethod.invoke(httpdnsObject, ip);
		} catch (Exception e) {
		}
		return hosts;
	}
	
	public static String getCnameByHost(String host) {
		if (getCnameByHostMethod == null || host == null) {
			return null;
		}
		
		if (httpdnsObject == null) {
			getInstance();
			if (httpdnsObject == null) {
				return null;
			}
		}
		String cname = null;
		try {
			cname = (String) getCnameByHostMethod.invoke(httpdnsObject, host);
		} catch (Exception e) {
			return null;
		}
		return cname;
	}
	
	public static String getVendorByHost(String host) {
		if (getVendorByHostMethod == null || host == null) {
			return null;
		}
		
		if (httpdnsObject == null) {
			getInstance();
			if (httpdnsObject == null) {
				return null;
			}
		}
		
		String vendor = null;
		try {
			vendor = (String) getVendorByHostMethod.invoke(httpdnsObject, host);
		} catch (Exception e) {
			return null;
		}
		return vendor;
	}
	
	public static String getClientIp() {
		if (getClientIpMethod == null) {
			return null;
		}
		
		if (httpdnsObject == null) {
			getInstance();
			if (httpdnsObject == null) {
				return null;
			}
		}
		
		String clientIp = null;
		try {
			clientIp = (String) getClientIpMethod.invoke(httpdnsObject);
		} catch (Exception e) {
			return null;
		}
		return clientIp;
	}
	
	public static int getClientLine() {
		if (getClientLineMethod == null) {
			return 0;
		}
		
		if (httpdnsObject == null) {
			getInstance();
			if (httpdnsObject == null) {
				return 0;
			}
		}
		
		int clientLine = 0;
		try {
			// A thrown exception, including one from unboxing a null result, leaves the line at 0.
			clientLine = (Integer) getClientLineMethod.invoke(httpdnsObject);
		} catch (Exception e) {
		}
		return clientLine;
	}
}
