<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><c:out value="${editing ? 'Modify a certification link' : 'Add a certification link'}"/></title>
</head>
<body>
<h1><c:out value="${editing ? 'Modify a certification link' : 'Add a certification link'}"/></h1>
<c:choose>
  <c:when test="${not editing and empty certsList}">
    <p>The vendor lists no certification for this site.</p>
  </c:when>
  <c:otherwise>
    <form id="certForm" method="post" action="<c:out value='${submitUrl}'/>">
      <input type="hidden" name="course_id" value="<c:out value='${courseId}'/>">
      <input type="hidden" name="parent_id" value="<c:out value='${parentId}'/>">

      <c:if test="${editing}">
        <p>Certification:
          <c:forEach var="cert" items="${certsList}">
            <c:if test="${cert.certificationGuid == certificationId}"><strong><c:out value="${cert.title}"/></strong></c:if>
          </c:forEach>
          (<c:out value="${isbn}"/>)</p>
      </c:if>
      <c:if test="${not editing}">
        <input type="hidden" name="certIsbn" id="certIsbn" value="<c:out value='${certsList[0].isbn}'/>">
        <p><label>Certification<br>
          <select name="certification" id="certification" required>
            <c:forEach var="cert" items="${certsList}">
              <option value="<c:out value='${cert.certificationGuid}'/>"><c:out value="${cert.title}"/></option>
            </c:forEach>
          </select></label></p>
        <p><label>Link title<br>
          <input type="text" name="certTitle" id="certTitle" size="50" required value="<c:out value='${certsList[0].title}'/>"></label></p>
      </c:if>

      <p><label>Gradebook prefix<br>
        <input type="text" name="prefix" size="30" value="<c:out value='${prefix}'/>"></label></p>

      <p><label><input type="checkbox" name="transferScoresCheck" value="on"${not editing or transferScores == 'on' ? ' checked' : ''}> Transfer scores to the gradebook</label></p>

      <p><label>Points possible<br>
        <input type="number" name="possPoints" min="0" step="any" required value="<c:out value='${possPoints}'/>"></label></p>

      <c:if test="${not editing}">
        <c:choose>
          <c:when test="${allowLicenses and allowActivationCodes}">
            <fieldset>
              <legend>Access</legend>
              <label><input type="radio" name="actOptions" value="1" checked> Students enter activation codes</label><br>
              <label><input type="radio" name="actOptions" value="2"> Students use licences</label>
            </fieldset>
          </c:when>
          <c:otherwise>
            <input type="hidden" name="actOptions" value="${allowActivationCodes ? '1' : '2'}">
          </c:otherwise>
        </c:choose>
      </c:if>

      <p><button type="submit"><c:out value="${submitbuttonLabel}"/></button></p>
    </form>
    <c:if test="${not editing}">
      <script>
      (function () {
        var certs = [];
        try { certs = JSON.parse(${certsListJson}); } catch (e) { certs = []; }
        var select = document.getElementById('certification');
        function showCert() {
          for (var i = 0; i < certs.length; i++) {
            if (String(certs[i].CertificationGuid) === select.value) {
              document.getElementById('certTitle').value = certs[i].Title;
              document.getElementById('certIsbn').value = certs[i].Isbn;
              return;
            }
          }
        }
        select.addEventListener('change', showCert);
        showCert();
      })();
      </script>
    </c:if>
  </c:otherwise>
</c:choose>
</body>
</html>
