<%@ page contentType="text/html;charset=UTF-8" import="Beans.R2UserBean" %>
<% R2UserBean currentUser = (R2UserBean) session.getAttribute("currentSessionUser"); %>
<!DOCTYPE html>
<html>
<head><title>My receipts</title></head>
<body>
<p>Welcome, <%= currentUser != null ? currentUser.getFirstName() : "guest" %>.</p>
<a href="MainHandler?handler=logout">Logout</a>
</body>
</html>
