/*
 * Builds a URL with fixed version and server-id parameters plus caller-added ones, then appends an
 * HMAC-SHA256 signature. Each parameter is recorded twice: URL-encoded as name=value in the query,
 * and raw as name followed by value in a separate signature base. getSignedURL signs that base
 * with the configured consumer secret.
 */
package com.lormelia;

import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class URLBuilder {
  private String _urlBase;
  private String _query = "";
  private String _signatureBase = "";
  
  URLBuilder(String urlBase)
  {
    this._urlBase = urlBase;
    
    String serverAddress = OrbisPartnerService.getServerId();
    _query = "?opv=" + OrbisPartnerService.ORBISPARTNER_VERSION + "&version=" + OrbisPartnerService.BUILDINGBLOCK_VERSION + "&sid=" + serverAddress;
    // The signature base joins names and values with no separators or encoding, so it must be
    // built in the same order as the query.
    _signatureBase = "opv" + OrbisPartnerService.ORBISPARTNER_VERSION + "version" + OrbisPartnerService.BUILDINGBLOCK_VERSION + "sid" + serverAddress;
  }
  
  public void addQuery(String paramName, String paramVal) throws UnsupportedEncodingException
  {
    if (paramVal == null)
      paramVal = "";
    // A null value is signed and sent as empty, but a null name drops the parameter from both
    // query and signature.
    if (paramName == null)
      return;
    
    // The constructor always leaves _query non-empty, so "&" is chosen in practice.
    _query += (_query.length() == 0) ? "?" : "&";
    _query += paramName + "=" + URLEncoder.encode(paramVal, "UTF-8");
    
    _signatureBase += paramName + paramVal;
  }
 
  /**
   * Compute the HMAC-SHA256 signature of the collected parameters.
   * 
   * @return The Base64-encoded signature.
   * @throws PlugInException 
   * @throws IOException 
   * @throws InvalidKeyException 
   * @throws NoSuchAlgorithmException 
   */
  private String getHMAC() throws IOException, NoSuchAlgorithmException, InvalidKeyException, PlugInException
  {
    String algorithm = "HmacSHA256";

    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(Configuration.getConsumerSecret().getBytes("UTF8"), algorithm));
    byte[] result = mac.doFinal(_signatureBase.getBytes("UTF8"));
    // Base64 output can contain '+', '/' and '=', so getSignedURL URL-encodes it.
    return new String(Base64.encodeBase64(result));
  }
  
  /**
   * Build a signed ORBIS URL.
   * 
   * @return The full signed URL string.
   * @throws PlugInException 
   * @throws IOException 
   * @throws InvalidKeyException 
   * @throws NoSuchAlgorithmException 
   */
  public String getSignedURL() throws NoSuchAlgorithmException, PlugInException, InvalidKeyException, IOException
  {
    // The leading "&" relies on _query already holding the constructor's parameters.
    return _urlBase  + _query + "&signature=" + URLEncoder.encode(getHMAC(), "UTF-8");
  }
  
}
