<%-- Stand-in for the host server's sign-in page, served by jetty:run only: it puts a stand-in
     replicator in the session and signs it in when a user is named. --%>
<%@ page import="com.tarantella.tta.webservices.client.views.LWReplicator, java.util.Collections" %>
<%
    LWReplicator replicator = (LWReplicator) session.getAttribute("TTA_SESSION_OBJECT");
    if (replicator == null) {
        replicator = new LWReplicator();
        session.setAttribute("TTA_SESSION_OBJECT", replicator);
    }
    String user = request.getParameter("user");
    if (user != null && !user.isEmpty()) {
        replicator.getSession().setAuthenticated(true);
    }
%>
<html><body>
<p>Query: <%= request.getQueryString() %></p>
<p>Parameters: <%= Collections.list(request.getParameterNames()) %></p>
<p>Signed in: <%= replicator.getSession().isAuthenticated() %></p>
<p><a href="<%= response.encodeURL("secure/index.jsp") %>">Guarded page</a></p>
</body></html>
