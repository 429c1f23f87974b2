/*
 * Records HTTP session lifetimes in a database table. On creation, the session id goes into an
 * in-memory map and a row with the creation timestamp and date is inserted. On destruction, the id
 * is removed from the map and that row's destroy time is updated. The JdbcTemplate is fetched
 * lazily from the Spring web application context on the first event that needs it.
 */
package com.ce.simulate.component.monitor;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 会话监视器
 */
public class ServiceStatSession implements HttpSessionListener {


	/**
	 * 在线用户列表
	 */
	private Map<String, Date> activeSessionMap = new ConcurrentHashMap<String, Date>();

	private Log log = LogFactory.getLog(ServiceStatSession.class);

	private JdbcTemplate jdbcTemplate;

	private final String insert = "INSERT INTO BUS_SIM_STAT_SESSION(sessionid,createtime,statdate) VALUES (?,?,?)";

	private final String update = "UPDATE BUS_SIM_STAT_SESSION SET destorytime=? where sessionid=?";


	@Override
	public void sessionCreated(HttpSessionEvent se) {
		HttpSession session = se.getSession();
		if (this.jdbcTemplate == null) {
			this.initJdbcTemplate(session);
		}
		String id = session.getId();
		// 如果该会话已记录，则不插入数据
		if (activeSessionMap.get(id) != null) {
			return;
		}
		// The id is stored before the insert, so if the insert fails the later destroy still
		// issues an update, which then matches no row.
		activeSessionMap.put(id, new Date());
		try {
			// 入库
			jdbcTemplate.update(insert, new Object[]{id, new Timestamp(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis())});
		} catch (Exception e) {
			// Database errors are logged and swallowed, so the container's session handling goes
			// on.
			e.printStackTrace();
			log.error("ServiceStatSession:sessionCreated error");
		}
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		HttpSession session = se.getSession();
		String id = session.getId();
		// remove returns null for ids this listener never recorded, and those ids are ignored.
		Date created = activeSessionMap.remove(id);
		if (created == null) {
			return;
		}
		if (this.jdbcTemplate == null) {
			this.initJdbcTemplate(session);
		}
		try {
			jdbcTemplate.update(update, new Object[]{new Timestamp(System.currentTimeMillis()), id});
		} catch (Exception e) {
			e.printStackTrace();
			log.error("ServiceStatSession:sessionDestroyed error");
		}
	}

	private void initJdbcTemplate(HttpSession session) {
		// getRequiredWebApplicationContext throws if no Spring context is attached to the servlet
		// context.
		this.jdbcTemplate = (JdbcTemplate) WebApplicationContextUtils.getRequiredWebApplicationContext(session.getServletContext()).getBean("jdbcTemplate");
	}


}
