/*
 * JUnit 3 tests that put a User-Agent header on a Spring mock servlet request, build a UserAgent
 * from it and check the parsed engine versions and the robot flag. Each browser test reads the
 * public double fields opera, ie, gecko, chrome and safari, expecting 0.0 for every engine other
 * than the detected one, and then calls isRobot(). setUp gives each test method a new request.
 * Tests that check more than one header create a new request for each header. All robot checks go
 * through asserForRobot, which builds its own request for every string.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.support.UserAgent;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test for {@link UserAgent} - parsing User-Agent info
 */
public class UserAgentTests extends TestCase {
	/**
	 * Used only by testRobot to log the elapsed time; nothing is asserted about it.
	 */
	private static final Logger logger = Logger.getLogger(UserAgentTests.class);
	/**
	 * Replaced in setUp before each test method, so headers added by one test never reach another.
	 */
	private MockHttpServletRequest request;

	@Override
	protected void setUp() throws Exception {
		// A new mock request starts with no headers, so the single addHeader call in a test is the
		// only user-agent value.
		this.request = new MockHttpServletRequest();
	}

	/**
	 * @see UserAgent
	 */
	public void testFirefox1() {
		String agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8) Gecko/20051111 Firefox/1.5";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		// The expected 1.8 is the rv: value, not the Firefox/1.5 token, so gecko comes from the
		// engine revision.
		assertEquals(1.8, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testFirefox2() {
		String agent = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.14) Gecko/20080419 Ubuntu/8.04 (hardy) Firefox/2.0.0.14";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		assertEquals(1.8, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testFirefox3() {
		this.request.addHeader("user-agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5");
		UserAgent userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		assertEquals(1.9, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertFalse(userAgent.isRobot());

		// A new request is needed because addHeader adds another value to the same header instead
		// of replacing it, and the second check must see only its own string.
		this.request = new MockHttpServletRequest();
		this.request.addHeader("user-agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.10) Gecko");
		userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		assertEquals(1.9, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testIE6() {
		String agent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		assertEquals(6.0, userAgent.ie, 0.001);
		assertEquals(0.0, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testIE7() {
		// All three forms, including the 7.0b beta suffix and the long list of .NET tokens, must
		// give ie 7.0.
		String[] agents = {
			"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)",
			"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)",
			"Mozilla/4.0 (compatible; MSIE 7.0b; Windows NT 6.0)"
		};

		for (int i = 0; i < agents.length; i++) {
			// A new request for each string keeps earlier loop headers off the request.
			this.request = new MockHttpServletRequest();

			String agent = agents[i];
			this.request.addHeader("user-agent", agent);
			UserAgent userAgent = new UserAgent(this.request);
			assertEquals(0.0, userAgent.opera, 0.001);
			assertEquals(7.0, userAgent.ie, 0.001);
			assertEquals(0.0, userAgent.gecko, 0.001);
			assertEquals(0.0, userAgent.chrome, 0.001);
			assertEquals(0.0, userAgent.safari, 0.001);
			assertFalse(userAgent.isRobot());
		}
	}

	/**
	 * @see UserAgent
	 */
	public void testOperaOlderThan8() {
		String agent = "Opera/7.0 (Windows NT 5.0; U) [en]";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		// Opera 7 is parsed as version 7.0 but is also expected to count as a robot, unlike the
		// 9.27 case below.
		assertEquals(7.0, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		assertEquals(0.0, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertTrue(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testOperaNewerThen8() {
		String agent = "Opera/9.27 (X11; Linux i686; U; en)";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		// Two decimals survive here (9.27), so the parsed value is not cut to one decimal place.
		assertEquals(9.27, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		assertEquals(0.0, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testChrome() {
		String agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Chrome/1.0.154.36 Safari/525.19";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		// A zero tolerance means ie must be exactly 0.0. Gecko is not checked here even though the
		// string contains "like Gecko".
		assertEquals(0.0, userAgent.ie, 0.0);
		assertEquals(1.0, userAgent.chrome, 0.02);
		assertEquals(0.0, userAgent.safari, 0.001);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testSafari() {
		String agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; de) AppleWebKit/522.15.5 (KHTML, like Gecko) Version/3.0.3 Safari/522.15.5";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		assertEquals(0.0, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		// The value comes from Safari/522.15.5, not from Version/3.0.3. The string also contains
		// "like Gecko", but gecko must remain 0.0.
		assertEquals(522.15, userAgent.safari, 0.01);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * @see UserAgent
	 */
	public void testOthers() {
		// The rv:1.9a1 value carries an alpha suffix and must still give gecko 1.9, and the
		// unknown Minefield product must not make the agent a robot.
		String agent = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9a1) Gecko/20070308 Minefield/3.0a1";
		this.request.addHeader("user-agent", agent);
		UserAgent userAgent = new UserAgent(this.request);
		assertEquals(0.0, userAgent.opera, 0.001);
		assertEquals(0.0, userAgent.ie, 0.001);
		assertEquals(1.9, userAgent.gecko, 0.001);
		assertEquals(0.0, userAgent.chrome, 0.001);
		assertEquals(0.0, userAgent.safari, 0.01);
		assertFalse(userAgent.isRobot());
	}

	/**
	 * Test detect robot
	 *
	 * @see UserAgent
	 */
	public void testRobot() {
		// The elapsed time of all checks below is measured only for the log line after the block.
		long startTime = System.currentTimeMillis();
		{
			// robots
			asserForRobot("Mozilla/4.0 (compatible; Google Desktop)", true);
			asserForRobot("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)", true);
			asserForRobot("Krugle/Krugle,Nutch/0.8+ (Krugle web crawler; http://corp.krugle.com/crawler/info.html; webcrawler@krugle.com)", true);
			asserForRobot("Mozilla/5.0 (compatible; Yahoo! Slurp/3.0; http://help.yahoo.com/help/us/ysearch/slurp)", true);
			asserForRobot("Yahoo-MMCrawler/3.x (mms dash mmcrawler dash support at yahoo dash inc dot com", true);
			asserForRobot("msnbot/1.0 (+http://search.msn.com/msnbot.htm)", true);
			asserForRobot("msnbot-media/1.0 (+http://search.msn.com/msnbot.htm)", true);
			asserForRobot("SentinelRobot/0.1a (http://www.UpServer.com/", true);

			asserForRobot("Mozilla/5.0 (compatible BecomeBot/3.0 +http://www.become.com/site_owners.html)", true);
			asserForRobot("Baiduspider+(+http://www.baidu.com/search/spider_jp.html)", true);
			asserForRobot("Baiduspider+(+http://www.baidu.com/search/spider.htm)", true);
			asserForRobot("Twiceler-0.9 http://www.cuil.com/twiceler/robot.html", true);
			asserForRobot("Mozilla/5.0 (Windows; U; Windows NT 5.1; fr; rv:1.8.1) VoilaBot BETA 1.2 (support.voilabot@orange-ftgroup.com)", true);
			asserForRobot("Mozilla/5.0 (compatible; Exabot/3.0; +http://www.exabot.com/go/robot)", true);

			// This group repeats known crawlers in several spellings, including strings with no
			// spaces between tokens.
			asserForRobot("SurveyBot/2.3 (Whois Source)", true);
			asserForRobot("Gigabot/2.0", true);
			asserForRobot("Baiduspider+(+http://www.baidu.com/search/spider_jp.html)", true);
			asserForRobot("CazoodleBot/0.0.2(http://www.cazoodle.com/contact.php;cbot@cazoodle.com)", true);
			asserForRobot("Gigabot/3.0(http://www.gigablast.com/spider.html)", true);
			asserForRobot("Mozilla/5.0(Twiceler-0.9http://www.cuil.com/twiceler/robot.html)", true);
			asserForRobot("Mozilla/5.0(compatible;Exabot/3.0;+http://www.exabot.com/go/robot)", true);
			asserForRobot("Mozilla/5.0(compatible;Googlebot/2.1;+http://www.google.com/bot.html)", true);
			asserForRobot("Mozilla/5.0(compatible;Yahoo!Slurp;http://help.yahoo.com/help/us/ysearch/slurp)", true);
			asserForRobot("msnbot-media/1.1(+http://search.msn.com/msnbot.htm)", true);
			asserForRobot("msnbot/1.1(+http://search.msn.com/msnbot.htm)", true);
			asserForRobot("panscient.com", true);
			asserForRobot("voyager/2.0(http://www.kosmix.com/crawler.html)", true);

			asserForRobot("Sosospider+(+http://help.soso.com/webspider.htm)", true);
			asserForRobot("sohu-search", true);
			asserForRobot("IconSurf/2.0 favicon monitor (see http://iconsurf.com/robot.html)", true);
			asserForRobot("findlinks/0.943 (+http://wortschatz.uni-leipzig.de/findlinks/)", true);

			asserForRobot("Mozilla/4.0 compatible ZyBorg/1.0 Dead Link Checker (wn.dlc@looksmart.net; http://www.WISEnutbot.com)", true);
			// A bare Java client string is expected to count as a robot.
			asserForRobot("Java/1.5.0_14", true);

			// user-agents
			asserForRobot("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; .NET CLR 3.0.04506; .NET CLR 1.1.4322)", false);
			asserForRobot("Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.8.1.5) Gecko/20070718 Fedora/2.0.0.5-1.fc7 Firefox/2.0.0.5", false);
			asserForRobot("Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9.0.5) Gecko/2008120122 Firefox/3.0.5", false);
			asserForRobot("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.10) Gecko/20071115 Firefox/2.0.0.10", false);
			asserForRobot("Mozilla/4.0 (compatible ; MSIE 6.0; Windows NT 5.1)", false);
			asserForRobot("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)", false);
			asserForRobot("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; MathPlayer 2.0; GoogleT5; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 1.0.3705; .NET CLR 3.0.04506.30; InfoPath.1; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)", false);
			asserForRobot("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Chrome/1.0.154.36 Safari/525.19", false);

			// An empty header and a missing header (null skips addHeader in asserForRobot) must
			// both count as robots.
			asserForRobot("", true);
			asserForRobot(null, true);
		}
		// Timing ends after the block, so only the UserAgent construction and assertions are
		// measured.
		long endTime = System.currentTimeMillis();
		logger.info("testRobot - elapsed time: " + (endTime - startTime) + " ms.");
	}

	/**
	 * @param agent the user-agent value to check
	 * @param expectedValue the expected result
	 * @see UserAgent
	 */
	protected void asserForRobot(String agent, boolean expectedValue) {
		// A separate request per call, so no header from setUp or an earlier call is present.
		MockHttpServletRequest req = new MockHttpServletRequest();
		// With null no header is added at all, which tests the absent-header path rather than an
		// empty value.
		if(agent != null){
			req.addHeader("user-agent", agent);
		}
		UserAgent userAgent = new UserAgent(req);
		// The agent string is the failure message, so a failing case names the header that caused
		// it. For the null case the message is simply null.
		assertEquals(agent, expectedValue, userAgent.isRobot());
	}
}
