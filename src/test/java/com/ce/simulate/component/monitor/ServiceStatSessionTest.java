/*
 * Checks, against the database behind the web application's Spring context, that the session
 * listener keeps one BUS_SIM_STAT_SESSION row per session id even when creation is reported twice.
 * It also checks that the end time is filled when the same listener sees the session end, and
 * stays null when only a new listener instance reports it.
 */
package com.ce.simulate.component.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;

public class ServiceStatSessionTest {

	@Test
	public void recordsEachSessionOnceAndItsEnd() {
		MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		JdbcTemplate jdbcTemplate = new ContextLoaderListener().initWebApplicationContext(context).getBean("jdbcTemplate", JdbcTemplate.class);
		// Random ids keep rows left by earlier runs from matching the queries below.
		String ended = UUID.randomUUID().toString(), open = UUID.randomUUID().toString();
		HttpSessionEvent event = new HttpSessionEvent(new MockHttpSession(context, ended));
		ServiceStatSession listener = new ServiceStatSession();
		listener.sessionCreated(event);
		// A repeated creation event for the same session must not add a second row.
		listener.sessionCreated(event);
		listener.sessionCreated(new HttpSessionEvent(new MockHttpSession(context, open)));
		listener.sessionDestroyed(event);
		// A new instance reports this end, and the test expects it to leave destorytime unset.
		new ServiceStatSession().sessionDestroyed(new HttpSessionEvent(new MockHttpSession(context, open)));
		// queryForMap fails unless the session has exactly one row
		String select = "SELECT createtime, statdate, destorytime FROM BUS_SIM_STAT_SESSION WHERE sessionid=?";
		// The ended session's single row must have createtime, statdate and destorytime all
		// filled.
		assertFalse(jdbcTemplate.queryForMap(select, ended).containsValue(null));
		assertNull(jdbcTemplate.queryForMap(select, open).get("destorytime"));
	}
}
