<%-- Stand-in for a guarded page of the host server, served by jetty:run only. --%>
<%@ page import="java.util.Collections" %>
<html><body>
<p>Query: <%= request.getQueryString() %></p>
<p>Parameters: <%= Collections.list(request.getParameterNames()) %></p>
<p><a href="<%= response.encodeURL(request.getContextPath() + "/login.jsp") %>">Sign-in page</a></p>
</body></html>
