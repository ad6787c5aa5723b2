/*
 * Gives latitude and longitude for IP addresses from a local city database. init opens ./city.mmdb
 * and stores the server's own coordinates, and sets enabled only if every step succeeds; otherwise
 * getLoc returns "0" coordinates.
 */
package com.branevik;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

public class GeoIP{
	boolean enabled = false;
	DatabaseReader dbReader = null;
	double server_lat = 0;
	double server_lon = 0;
	
	public void init(String server_ip){
		try{
			if(new File("./city.mmdb").exists() == false){
				CommonBalancer.log("SERVER", 0, "Skipping GEO lookups since Maxmind geolite DB not found: ./city.mmdb");
				return;
			}
			dbReader = new DatabaseReader.Builder(new File("./city.mmdb")).withCache(new CHMCache()).build();
			CityResponse server_response = dbReader.city(InetAddress.getByName(server_ip));
			server_lat = server_response.getLocation().getLatitude();
			server_lon = server_response.getLocation().getLongitude();
			enabled = true;
		}catch(Throwable e){
			System.out.println(e);
		}
	}
	
	public Properties getLoc(String ip) throws Exception{
		Properties loc = new Properties();
		loc.put("lat", "0");
		loc.put("lon", "0");
		loc.put("ip", ip);
		loc.put("t", System.currentTimeMillis()+"");
		if(enabled && !ip.equals("127.0.0.1")){
			CityResponse client = dbReader.city(InetAddress.getByName(ip));
			loc.put("lat", client.getLocation().getLatitude().doubleValue()+"");
			loc.put("lon", client.getLocation().getLongitude().doubleValue()+"");
		}
		return loc;
	}
}
