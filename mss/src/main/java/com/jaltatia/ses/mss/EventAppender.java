package com.jaltatia.ses.mss;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

// Appender that hands every formatted log line to an EventWriter, which
// sends it as a UDP datagram to the local host.
public class EventAppender extends WriterAppender {
	public EventAppender() {
		PatternLayout layout = new PatternLayout();
		// Targets localhost port 10000; if setup fails, the writer drops every line.
		EventWriter writer = new EventWriter();
		
		this.setLayout(layout);
		this.setWriter(writer);
	}
}
