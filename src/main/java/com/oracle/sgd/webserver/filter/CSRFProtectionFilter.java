package com.oracle.sgd.webserver.filter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Refuses a request whose CSRF token does not match the one in its session. Otherwise it hides
 * the token from the request and has the response add it to every URL it encodes.
 */
public class CSRFProtectionFilter implements Filter {

    private static final Logger logger = Logger.getLogger(CSRFProtectionFilter.class.getName());
    private final SecureRandom random = new SecureRandom();
    private String urlTokenName;
    private String tokenName;

    public void init(FilterConfig filterConfig) throws ServletException {
        // The URL parameter name is shared with SimpleAuthFilter through a context-wide init
        // parameter, while the session attribute name is this filter's own.
        urlTokenName = filterConfig.getServletContext().getInitParameter("urlTokenName");
        tokenName = filterConfig.getInitParameter("tokenName");
    }

    public String getURLTokenName() {
        return urlTokenName;
    }

    public String getTokenName() {
        return tokenName;
    }

    public String generateAndStoreToken(HttpSession session) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        session.setAttribute(tokenName, token);
        return token;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpRes = (HttpServletResponse) response;
        HttpSession session = httpReq.getSession(false);
        // Only a session that has been issued a token is checked; the token is read from the
        // unwrapped request, before CSRFRequest hides it.
        Object token = session == null ? null : session.getAttribute(tokenName);
        if (token != null && !token.equals(httpReq.getParameter(urlTokenName))) {
            logger.warning("Missing or invalid CSRF token, refusing request.");
            httpRes.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        else {
            chain.doFilter(new CSRFRequest(httpReq, urlTokenName), new CSRFTokenGenerationResponse(httpReq, httpRes, this));
        }
    }

    public void destroy() {
    }

}
