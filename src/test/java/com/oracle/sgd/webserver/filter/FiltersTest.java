/*
 * Drives CSRFProtectionFilter and SimpleAuthFilter through Spring's mock servlet objects and
 * checks what reaches a stub page at the end of the chain. Each test builds a session with an
 * optional stored token and an optional sign-in state. It then builds a GET request with an
 * optional SGD_Token parameter and runs it through the filters. run clears the recorded request,
 * URLs and response before each pass, so every assertion sees only the latest pass. setUp must
 * initialise both filters before any run.
 */
package com.oracle.sgd.webserver.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tarantella.tta.webservices.client.views.LWReplicator;

import java.util.Collections;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs requests through CSRFProtectionFilter and SimpleAuthFilter as web.xml joins them.
 */
public class FiltersTest {

    /**
     * One context is shared by both filter configs, so a parameter added to it is visible to each
     * filter.
     */
    private final MockServletContext context = new MockServletContext();
    private final CSRFProtectionFilter csrf = new CSRFProtectionFilter();
    private final SimpleAuthFilter auth = new SimpleAuthFilter();
    private MockHttpServletResponse response;
    /**
     * Stays null when a filter answers without calling the chain, which is how the tests detect a
     * refusal or redirect.
     */
    private ServletRequest seen;
    private String encoded;
    private String redirect;

    @Before
    public void setUp() throws Exception {
        // Set on the context rather than on a filter config, because CSRFProtectionFilter.init
        // reads urlTokenName from the servlet context.
        context.addInitParameter("urlTokenName", "SGD_Token");
        MockFilterConfig csrfConfig = new MockFilterConfig(context);
        csrfConfig.addInitParameter("tokenName", "csrfToken");
        csrf.init(csrfConfig);
        MockFilterConfig authConfig = new MockFilterConfig(context);
        authConfig.addInitParameter("authRedirectURI", "/login.jsp");
        auth.init(authConfig);
    }

    // The page at the end of the chain records the request it sees and encodes the URL it is given.
    private void run(MockHttpServletRequest request, String url, Filter... filters) throws Exception {
        Servlet page = new HttpServlet() {
            @Override
            public void service(ServletRequest req, ServletResponse res) {
                seen = req;
                // A null url means the page encodes nothing, so encoded and redirect stay null.
                if (url != null) {
                    encoded = ((HttpServletResponse) res).encodeURL(url);
                    redirect = ((HttpServletResponse) res).encodeRedirectURL(url);
                }
            }
        };
        seen = null;
        encoded = null;
        redirect = null;
        response = new MockHttpServletResponse();
        // MockFilterChain calls the filters in the order given and the page last.
        new MockFilterChain(page, filters).doFilter(request, response);
    }

    private MockHttpServletRequest request(MockHttpSession session, String token) {
        // Context path /app is why the expected sign-in redirect is /app/login.jsp rather than the
        // bare authRedirectURI.
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/app/page");
        request.setContextPath("/app");
        request.setSession(session);
        if (token != null) {
            request.addParameter("SGD_Token", token);
        }
        return request;
    }

    /**
     * signedIn has three cases: null stores no replicator at all, while false and true store one
     * with that sign-in state.
     */
    private MockHttpSession session(String token, Boolean signedIn) {
        MockHttpSession session = new MockHttpSession(context);
        if (token != null) {
            session.setAttribute("csrfToken", token);
        }
        if (signedIn != null) {
            LWReplicator replicator = new LWReplicator();
            replicator.getSession().setAuthenticated(signedIn);
            session.setAttribute("TTA_SESSION_OBJECT", replicator);
        }
        return session;
    }

    @Test
    public void wrongOrMissingTokenIsRefused() throws Exception {
        // A wrong value and an absent parameter are both checked against the stored t1 and must
        // give 403 with the page never reached.
        for (String token : new String[] {"wrong", null}) {
            run(request(session("t1", true), token), null, csrf, auth);
            assertEquals(HttpServletResponse.SC_FORBIDDEN, response.getStatus());
            assertNull(seen);
        }
        run(request(session("t1", true), "t1"), null, csrf, auth);
        assertEquals(HttpServletResponse.SC_OK, response.getStatus());
        assertNotNull(seen);
    }

    @Test
    public void tokenIsIssuedAndAddedToUrls() throws Exception {
        // With no stored token the check is skipped, and encoding a URL issues one: 32 random
        // bytes in unpadded URL-safe Base64, which is 43 characters.
        MockHttpSession session = session(null, true);
        run(request(session, null), "/app/next.jsp", csrf, auth);
        String token = (String) session.getAttribute("csrfToken");
        assertNotNull(token);
        assertEquals("/app/next.jsp?SGD_Token=" + token, encoded);

        // The URL already has a query, so the token is expected after & rather than ?.
        run(request(session, token), "/app/next.jsp?x=1", csrf, auth);
        assertEquals("/app/next.jsp?x=1&SGD_Token=" + token, redirect);

        // A URL that already names SGD_Token is expected back unchanged.
        run(request(session, token), "/app/next.jsp?SGD_Token=other", csrf, auth);
        assertEquals("/app/next.jsp?SGD_Token=other", encoded);

        // The sign-in page lies outside SimpleAuthFilter's mapping, so no session is made there.
        run(request(null, null), "/app/next.jsp", csrf);
        // Without a session no token exists, so the URL comes back unchanged.
        assertEquals("/app/next.jsp", encoded);
    }

    @Test
    public void tokenIsHiddenFromThePage() throws Exception {
        MockHttpServletRequest request = request(session("t1", true), "t1");
        request.addParameter("a", "1");
        request.addParameter("b", "2");
        // The mock keeps parameters and query string apart, so both are set; the token pair should
        // vanish from each while a and b keep their order.
        request.setQueryString("a=1&SGD_Token=t1&b=2");
        run(request, null, csrf, auth);
        assertNull(seen.getParameter("SGD_Token"));
        assertNull(seen.getParameterValues("SGD_Token"));
        assertEquals("1", seen.getParameter("a"));
        assertArrayEquals(new String[] {"2"}, seen.getParameterValues("b"));
        assertEquals("[a, b]", new TreeSet<>(Collections.list(seen.getParameterNames())).toString());
        assertEquals("[a, b]", new TreeSet<>(seen.getParameterMap().keySet()).toString());
        assertEquals("a=1&b=2", ((HttpServletRequest) seen).getQueryString());
        // The unwrapped request still holds the token, so only the page's view hides it.
        assertTrue(request.getParameterMap().containsKey("SGD_Token"));

        request = request(session("t1", true), "t1");
        // When the token is the only pair, the expected query string is null rather than empty.
        request.setQueryString("SGD_Token=t1");
        run(request, null, csrf, auth);
        assertNull(((HttpServletRequest) seen).getQueryString());

        request = request(session("t1", true), "t1");
        // A pair with empty name and value must survive the token's removal.
        request.setQueryString("=&SGD_Token=t1");
        run(request, null, csrf, auth);
        assertEquals("=", ((HttpServletRequest) seen).getQueryString());
    }

    @Test
    public void onlyASignedInReplicatorPasses() throws Exception {
        // Both a missing replicator and a signed-out one must redirect, and the redirect URL is
        // expected to carry the token t1.
        for (Boolean signedIn : new Boolean[] {null, false}) {
            MockHttpSession session = session("t1", signedIn);
            run(request(session, "t1"), null, csrf, auth);
            assertNull(seen);
            assertEquals("/app/login.jsp?SGD_Token=t1", response.getRedirectedUrl());
        }
        run(request(session("t1", true), "t1"), null, csrf, auth);
        assertNotNull(seen);
        assertNull(response.getRedirectedUrl());
    }
}
