package com.tortanix.config.util;

import java.util.HashMap;
import java.util.Map;

import com.tortanix.config.util.CrawlMonitor.CrawlService;

/**
 * Example: args are zkAddress, zkRootName and a service name; prints each new value of the node.
 */
public class CrawlMonitorExample {

	public static void main(String[] args) throws InterruptedException {
		Map<String, String> zkMap = new HashMap<String, String>();
		zkMap.put("zkAddress", args[0]);
		zkMap.put("zkRootName", args[1]);
		CrawlMonitor monitor = CrawlMonitor.getInstance(zkMap, new CrawlMonitor.ICrawlMonitor() {
			public void changes(String result) {
				System.out.println("new value: " + result);
			}
		}, CrawlService.valueOf(args[2].toUpperCase()));
		monitor.startMonitor();
		Thread.currentThread().join();
	}
}
