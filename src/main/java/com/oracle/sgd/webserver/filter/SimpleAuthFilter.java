/*
 * Passes a request down the chain only when its session holds a "TTA_SESSION_OBJECT" whose session
 * reports it is authenticated; otherwise it redirects to the configured authentication path under
 * the context path. init must run first, because it loads the token parameter name and redirect
 * path that doFilter and encodeCRSF read. On redirect, the token value from the incoming request
 * is carried onto the redirect URL.
 */
package com.oracle.sgd.webserver.filter;

import com.tarantella.tta.webservices.client.views.LWReplicator;

import java.io.IOException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleAuthFilter implements Filter{

    private static final Logger logger = Logger.getLogger(SimpleAuthFilter.class.getName());
    private FilterConfig filterConfig = null;
    private String urlTokenName;
    final static String AUTH_REDIRECT = "authRedirectURI";

    private String redirectURL;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // Taken from the context-wide init parameters, unlike redirectURL, which comes from this
        // filter's own; either is null if unset.
        urlTokenName = this.filterConfig.getServletContext().getInitParameter("urlTokenName");

        redirectURL = filterConfig.getInitParameter(AUTH_REDIRECT);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException{
      HttpServletRequest httpReq = (HttpServletRequest) request;
      // getSession() with no argument creates a session when none exists, so a first request finds
      // no attribute and is redirected.
      Object session = httpReq.getSession().getAttribute("TTA_SESSION_OBJECT");
      HttpServletResponse httpRes = (HttpServletResponse) response;
      if (session == null) {
          logger.fine("Invalid Session Attempting to redirect to Auth Page.");
          // Builds context path plus redirectURL, passes it through encodeRedirectURL, then
          // appends the request's token if one was sent.
          httpRes.sendRedirect(encodeCRSF(httpRes.encodeRedirectURL(httpReq.getContextPath() + redirectURL), httpReq.getParameter(urlTokenName)));
      }
      else {
          LWReplicator replicator = (LWReplicator) session;
          if (!replicator.getSession().isAuthenticated()) {
              logger.fine("Session is valid but not authenticated redirecting to auth page.");
              httpRes.sendRedirect(encodeCRSF(httpRes.encodeRedirectURL(httpReq.getContextPath() + redirectURL), httpReq.getParameter(urlTokenName)));
          }
          else {
              logger.fine("Session is valid and auth'd passing request to next filter.");
              chain.doFilter(request, response);
          }
      }
    }

    public void destroy() {
    }

    private String encodeCRSF(String url, String token) {
        // The token is appended only when it is non-null and the URL does not already contain
        // "<urlTokenName>=". With name "tk" and token "abc", "/app/auth" becomes
        // "/app/auth?tk=abc" and "/app/auth?x=1" becomes "/app/auth?x=1&tk=abc".
        Pattern pattern = Pattern.compile(".*?.*" + urlTokenName + "=.*");
        Matcher matcher = pattern.matcher(url);
        //If the URL already contains the token, don't add it again.
        if (!matcher.matches() && token != null) {
            //Determine if this URL already has a query string or not.
            //If a query string exists, we need to add the token
            //as an additional query parameter.  Otherwise, we
            //need to start a new query string.
            if (url.indexOf("?") > -1) {
                url += "&";
            }
            else {
                url += "?";
            }
            url += urlTokenName;
            url += "=";
            url += token;
        }
        return url;
    }

}
