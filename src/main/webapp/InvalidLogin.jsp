<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Invalid login</title></head>
<body>
<p>Invalid email or password.</p>
<a href="login.html">Back to login</a>
</body>
</html>
