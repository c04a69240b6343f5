<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Register</title></head>
<body>
<h1>Register</h1>
<form action="MainHandler" method="post">
  <select name="handler">
    <option value="register">MySQL</option>
    <option value="registerDjon">djondb</option>
    <option value="registerMongo">MongoDB</option>
  </select><br>
  Email: <input type="text" name="email"><br>
  Password: <input type="password" name="password"><br>
  First name: <input type="text" name="fname"><br>
  Last name: <input type="text" name="lname"><br>
  <input type="submit" value="Register">
</form>
<a href="login.html">Login</a>
</body>
</html>
