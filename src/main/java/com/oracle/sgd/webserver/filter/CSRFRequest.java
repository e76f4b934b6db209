/*
 * Wraps a servlet request so that the parameter named by tokenName is hidden from every parameter
 * accessor and removed from the query string, while all other parameters pass through from the
 * wrapped request. Each override filters the wrapped request's result by exact, case-sensitive
 * name match, and the result is recomputed on every call.
 */
package com.oracle.sgd.webserver.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CSRFRequest extends HttpServletRequestWrapper {

    /**
     * The constructor replaces this default and rejects null, so tokenName is never null after
     * construction.
     */
    private String tokenName = "SGD_Token";

    public CSRFRequest(HttpServletRequest request, String tokenName) {
        super(request);
        if (tokenName == null) {
            throw new IllegalArgumentException("tokenName cannot be null!");
        }
        this.tokenName = tokenName;
    }

    //Override getQueryString to strip the CSRF token parameter from the query string.
    @Override
    public String getQueryString() {
      String qs = super.getQueryString();
      if (qs != null) {
          // Splits on '&' and keeps each pair whose name (the text before the first '=') differs
          // from tokenName, then rejoins the kept pairs with '&'. With token "t", "a=1&t=xyz&b"
          // becomes "a=1&b", and a bare "t" is dropped too; StringTokenizer skips empty pairs from
          // "&&".
          StringTokenizer t = new StringTokenizer(qs, "&");
          StringBuilder f = new StringBuilder();
          String s = null;
          while (t.hasMoreTokens()) {
            s = t.nextToken();
            if (!s.split("=", 2)[0].equals(tokenName)) {
                if(f.length() > 0) {
                    f.append("&");
                }
                f.append(s);
            }
          }
          if (f.length() > 0) {
            return f.toString();
          }
          else {
            // Gives null rather than "" when the token was the only pair, the same as a request
            // with no query string.
            return null;
          }
      }
      return null;
    }


    //Override getParameter to mask the CSRF token attribute.
    @Override
    public String getParameter(String name) {
        if (name != null && name.equals(tokenName)) {
            return null;
        }
        else {
            return super.getParameter(name);
        }
    }

    //Override getParameterMap to mask the CSRF token attribute.
    @Override
    public Map<String, String[]> getParameterMap() {
        // Works on a mutable copy, so removing the token never touches the wrapped request's own
        // map.
        Map<String, String[]> map = new HashMap<String, String[]>(super.getParameterMap());
        map.remove(tokenName);
        return map;
    }

    //Override getParameterNames to mask the CSRF token attribute.
    @Override
    public Enumeration<String> getParameterNames() {
        List<String> names = new ArrayList<String>();
        Enumeration<String> enames = super.getParameterNames();
        while (enames.hasMoreElements()) {
            String name = enames.nextElement();
            if (!name.equals(tokenName)) {
                names.add(name);
            }
        }
        return Collections.enumeration(names);
    }

    //Override getParameterValues to mask the CSRF token attribute.
    @Override
    public String[] getParameterValues(String name) {
        if (name != null && name.equals(tokenName)) {
            return null;
        }
        else {
            return super.getParameterValues(name);
        }
    }
}
