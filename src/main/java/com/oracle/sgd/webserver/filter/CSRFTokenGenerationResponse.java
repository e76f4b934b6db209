package com.oracle.sgd.webserver.filter;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * Appends the session's CSRF token to every URL encoded through this response, so links and
 * redirects carry it back.
 */
public class CSRFTokenGenerationResponse extends HttpServletResponseWrapper {

    private static final Logger logger = Logger.getLogger(CSRFTokenGenerationResponse.class.getName());
    
    private HttpServletRequest request;
    private CSRFProtectionFilter filter;
    
    public CSRFTokenGenerationResponse(HttpServletRequest request, HttpServletResponse response, CSRFProtectionFilter filter) {
        super(response);
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null!");
        }
        this.request = request;
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null!");
        }
        this.filter = filter;
    }

    //Override encodeURL() to add the CRSF token.
    public String encodeURL(String url) {
        // The token is appended after the wrapped response has already encoded the URL.
        return addTokenToURL(super.encodeURL(url));
    }

    //Override encodeRedirectURL() to add the CSRF token.
    public String encodeRedirectURL(String url) {
        return addTokenToURL(super.encodeRedirectURL(url));
    }

    private String addTokenToURL(String url) {
        logger.log(Level.FINER, "Adding token to URL: {0}", url);

        // The "?" acts as a lazy quantifier, not a literal. The pattern therefore matches whenever
        // the URL token name followed by "=" appears anywhere in the URL.
        Pattern pattern = Pattern.compile(".*?.*" + filter.getURLTokenName() + "=.*");
        Matcher matcher = pattern.matcher(url);

        //If the URL already contains the token, dont add it again.
        if (!matcher.matches()) {
            logger.finest("No token in URL already.");
            //Get the session
            HttpSession session = request.getSession(false);
            // getSession(false) never creates a session; without one the URL is returned
            // unchanged.
            if (session != null) {
                logger.finest("Session exists.");
                String token = null;
                Object objectToken = session.getAttribute(filter.getTokenName());
                // A stored value that is not a String is treated as missing and replaced with a
                // newly generated token.
                if (objectToken instanceof String) {
                    token = objectToken.toString();
                }
                if (token == null) {
                    logger.fine("No token in session.  Generating a new one.");
                    token = filter.generateAndStoreToken(session);
                }

                // The session attribute name (getTokenName) and the URL parameter name
                // (getURLTokenName) are looked up separately.
                String tokenParam = filter.getURLTokenName() + "=" + token;

                //Determine if this URL already has a query string or not.
                //If a query string exists, we need to add the token
                //as an additional query parameter.  Otherwise, we
                //need to start a new query string.
                if (url.indexOf("?") > -1) {
                    url += "&" + tokenParam;
                }
                else {
                    url += "?" + tokenParam;
                }

            }
        }
        logger.log(Level.FINER, "URL is now: {0}", url);

        return url;
    }


}
