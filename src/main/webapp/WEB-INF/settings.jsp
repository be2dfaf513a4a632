<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Integration settings</title>
</head>
<body>
<h1>Integration settings</h1>
<c:if test="${not isConfigured}">
  <p>The integration is not configured yet. Enter the consumer key and secret that the vendor gave you.</p>
</c:if>
<form method="post" action="settings">
  <p><label>Consumer key<br>
    <input type="text" name="consumerKey" size="40" value="<c:out value='${consumerKey}'/>"></label></p>
  <p><label>Consumer secret<br>
    <input type="password" name="consumerSecret" size="40" autocomplete="off" value="<c:out value='${consumerSecret}'/>"></label></p>
  <p><label><input type="checkbox" name="allowLicenses" value="on"${allowLicenses ? ' checked' : ''}>
    Allow licences</label></p>
  <p><label><input type="checkbox" name="allowActivationCodes" value="on"${allowActivationCodes ? ' checked' : ''}>
    Allow activation codes</label></p>
  <p><label>Activation code help URL<br>
    <input type="url" name="activationCodeUrl" size="60" value="<c:out value='${activationUrl}'/>"></label></p>
  <p><label><input type="checkbox" name="isAdminsNotTeachers" value="on"${isAdminsNotTeachers ? ' checked' : ''}>
    Administrators are not treated as teachers</label></p>
  <p><label>Launch button text<br>
    <input type="text" name="launchButtonText" size="40" value="<c:out value='${launchButtonText}'/>"></label></p>
  <p><label><input type="checkbox" name="isGetHighestGrade" value="on"${isGetHighestGrade ? ' checked' : ''}>
    Keep the highest grade (instead of the latest)</label></p>
  <c:if test="${showDebugSettings}">
    <fieldset>
      <legend>Debug settings</legend>
      <p><label><input type="checkbox" name="useDevServers" value="true"${useDevServers ? ' checked' : ''}>
        Use the development servers</label></p>
      <p><label>Log level
        <select name="logLevel">
          <option value="0"${logLevel == 0 ? ' selected' : ''}>0 - off</option>
          <option value="1"${logLevel == 1 ? ' selected' : ''}>1 - errors</option>
          <option value="2"${logLevel == 2 ? ' selected' : ''}>2 - information</option>
          <option value="3"${logLevel == 3 ? ' selected' : ''}>3 - debug</option>
        </select></label></p>
      <p><label>Grade refresh interval (seconds)
        <input type="number" name="gradeServiceRefreshInterval" min="30" step="1" required value="<c:out value='${gradeServiceRefreshInterval}'/>"></label></p>
    </fieldset>
  </c:if>
  <p><button type="submit">Save</button></p>
</form>
</body>
</html>
