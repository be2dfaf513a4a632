<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Course</title>
<style>
  body { margin: 0 0 0 30px; font-family: sans-serif; font-size: 14px; }
  form, p { margin: 2px 0; }
  .error { color: #b00; }
  .launch { display: inline-block; padding: 4px 12px; border: 1px solid #666; border-radius: 3px; background: #eee; color: #000; text-decoration: none; }
</style>
<c:if test="${forceRefresh}">
<script>window.top.location.reload();</script>
</c:if>
</head>
<body>
<c:choose>
  <c:when test="${not empty errorCode}">
    <p class="error">The course cannot be opened (error <c:out value="${errorCode}"/>).</p>
  </c:when>
  <c:when test="${not isConfigured}">
    <p class="error">The integration is not configured yet; ask your administrator.</p>
  </c:when>
  <c:when test="${not empty isAllowed and not isAllowed}">
    <p class="error">Only the teachers and students of this course can open this content.</p>
  </c:when>
  <c:when test="${not empty integrationValidated and not integrationValidated}">
    <p class="error">The vendor did not accept this site's consumer key; ask your administrator.</p>
  </c:when>
  <c:otherwise>
    <c:if test="${not empty errorMessage}">
      <p class="error"><c:out value="${errorMessage}"/></p>
    </c:if>
    <c:choose>
      <c:when test="${isActivated}">
        <c:set var="base" value="${launchUrlBase}"/>
        <c:set var="lastChar" value="${fn:substring(base, fn:length(base) - 1, fn:length(base))}"/>
        <c:if test="${lastChar == '?' or lastChar == '&'}">
          <c:set var="base" value="${fn:substring(base, 0, fn:length(base) - 1)}"/>
        </c:if>
        <c:url var="launchUrl" value="${base}">
          <c:param name="login" value="${login}"/>
          <c:param name="cdid" value="${cdid}"/>
          <c:if test="${not empty section}"><c:param name="section" value="${section}"/></c:if>
        </c:url>
        <p><a class="launch" href="<c:out value='${launchUrl}'/>" target="_blank"><c:out value="${empty launchButtonText ? 'Launch course' : launchButtonText}"/></a></p>
      </c:when>
      <c:when test="${showActivationCodes}">
        <c:if test="${canMerge}">
          <form method="post" action="launchcourse">
            <c:forEach var="p" items="${paramValues}">
              <c:if test="${p.key != 'actCode' and p.key != 'isMergeRequest' and p.key != 'userGuid' and p.key != 'mergeAccount' and p.key != 'mergePassword'}">
                <c:forEach var="v" items="${p.value}"><input type="hidden" name="<c:out value='${p.key}'/>" value="<c:out value='${v}'/>"></c:forEach>
              </c:if>
            </c:forEach>
            <input type="hidden" name="isMergeRequest" value="y">
            <input type="hidden" name="userGuid" value="<c:out value='${userGuid}'/>">
            <input type="hidden" name="actCode" value="<c:out value='${actCode}'/>">
            This code belongs to an existing account. To merge it, sign in to that account:
            <input type="text" name="mergeAccount" placeholder="Account" required>
            <input type="password" name="mergePassword" placeholder="Password" autocomplete="current-password" required>
            <button type="submit">Merge</button>
          </form>
        </c:if>
        <form method="post" action="launchcourse">
          <c:forEach var="p" items="${paramValues}">
            <c:if test="${p.key != 'actCode' and p.key != 'isMergeRequest' and p.key != 'userGuid' and p.key != 'mergeAccount' and p.key != 'mergePassword'}">
              <c:forEach var="v" items="${p.value}"><input type="hidden" name="<c:out value='${p.key}'/>" value="<c:out value='${v}'/>"></c:forEach>
            </c:if>
          </c:forEach>
          <label>Activation code <input type="text" name="actCode" required></label>
          <button type="submit">Activate</button>
          <c:if test="${hasActivationCodeHelpUrl}">
            <a href="<c:out value='${activationCodeHelpUrl}'/>" target="_blank">Where do I get a code?</a>
          </c:if>
        </form>
      </c:when>
      <c:when test="${forceRefresh}">
        <p>Done; reloading the page.</p>
      </c:when>
      <c:when test="${empty errorMessage}">
        <p>This course is not available to your account yet.</p>
      </c:when>
    </c:choose>
  </c:otherwise>
</c:choose>
</body>
</html>
