/*
 * Turns S3 XML response bodies read from an HTTP connection into model objects. parse checks the
 * content type, moves to the root element and hands the single shared XmlPullParser to one of five
 * small parser classes chosen by the root name. Each process method starts with the parser on its
 * element's start tag. It loops with nextTag over the child elements, reads leaf values with
 * getText and passes unknown subtrees to skip, and it returns with the parser on the matching end
 * tag. This end-tag position is what lets the enclosing loop carry on with the next sibling.
 */
package com.belravan.ext.amazonaws.s3;

import com.belravan.ext.amazonaws.s3.model.Bucket;
import com.belravan.ext.amazonaws.s3.model.Identity;
import com.belravan.ext.amazonaws.s3.model.MultipartUploadContext;
import com.belravan.ext.amazonaws.s3.model.MultipartUploadResult;
import com.belravan.ext.amazonaws.s3.model.Permission;
import com.belravan.ext.amazonaws.util.Strings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class Response
{
  /**
   * Parses a response of a known type.
   * @return an S3Error, a Vector, a MultipartUploadContext, a MultipartUploadResult, or null for an unknown type
   */
  public static Object parse(HttpConnection conn, String expectedResponse) throws IOException, S3FormatException
  {
    // The whole header value must equal application/xml, ignoring case; a missing header gives
    // null, which fails the check.
    if (!"application/xml".equalsIgnoreCase(conn.getHeaderField("Content-Type")))
        throw new S3FormatException("Expecting XML content");

    // The body is decoded as UTF-8 whatever charset the response declares.
    Reader r = new InputStreamReader(conn.openInputStream(), "UTF-8");
    try
    {
        XmlPullParser parser = new KXmlParser();
        parser.setInput(r);
        // nextTag skips leading whitespace and stops on the root start tag; any other content
        // raises XmlPullParserException, which becomes S3FormatException below.
        parser.nextTag();

        final String responseType = parser.getName();
        // Error is tested before the expected type, so an error document always yields an S3Error,
        // even when another response type was expected.
        if ("Error".equals(responseType))
            return new ErrorParser(parser).parse();
        else if (expectedResponse != null && !responseType.equals(expectedResponse))
            throw new S3FormatException("Expecting "+ expectedResponse +" response");
        else if ("ListAllMyBucketsResult".equals(responseType))
            return new ListAllMyBucketsResultParser(parser).parse();
        else if ("AccessControlPolicy".equals(responseType))
            return new AccessControlPolicyParser(parser).parse();
        else if ("InitiateMultipartUploadResult".equals(responseType))
            return new InitiateMultipartUploadResultParser(parser).parse();
        else if ("CompleteMultipartUploadResult".equals(responseType))
            return new CompleteMultipartUploadResultParser(parser).parse();
        // A root that is none of the handled types yields null, when no type was expected or it
        // equals the expected one.
        return null;
    }
    catch (XmlPullParserException e)
    {
        // Parser failures are reported as S3FormatException with the parser's message.
        throw new S3FormatException("Bad XML: "+ e.getMessage());
    }
    finally
    {
        // A failure to close is ignored so it cannot replace the returned value or an exception
        // already in flight.
        try { r.close(); } catch (IOException ignore) {}
    }
  }

  /**
   * Consumes the whole subtree of the current start tag by counting depth: at <a> with content
   * <b></b></a>, level goes 1, 2, 1, 0, and the parser stops on </a>. Text events leave the level
   * unchanged.
   */
  private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException
  {
      parser.require(XmlPullParser.START_TAG, null, null);
      int level = 1;
      while (level > 0)
      {
          switch (parser.next())
          {
              case XmlPullParser.END_TAG:
                  --level;
                  break;
              case XmlPullParser.START_TAG:
                  ++level;
                  break;
          }
      }
  }

  /**
   * Reads a leaf element's text and leaves the parser on its end tag. For <Name>abc</Name> the
   * next event is TEXT "abc", and nextTag then reaches </Name>. For <Name/> or <Name></Name> the
   * next event is already the end tag, so "" is returned.
   */
  private static String getText(XmlPullParser parser) throws IOException, XmlPullParserException
  {
      String result = null;
      switch (parser.next())
      {
          case XmlPullParser.TEXT:
              result = parser.getText();
              break;
          case XmlPullParser.END_TAG:
              return "";
          case XmlPullParser.START_TAG:
              break; // continue below
      }

      if (parser.nextTag() == XmlPullParser.START_TAG)
          Response.skip(parser);
      return result;
  }

  /**
   * Builds a Vector of Bucket objects from a ListAllMyBucketsResult document and gives each the
   * listed owner.
   */
  private static final class ListAllMyBucketsResultParser
  {
      private XmlPullParser parser;
  
      ListAllMyBucketsResultParser(XmlPullParser parser)
      {
          this.parser = parser;
      }
  
      Vector parse() throws IOException, XmlPullParserException
      {
          return processListAllMyBucketsResult();
      }
  
      private Vector processListAllMyBucketsResult() throws IOException, XmlPullParserException
      {
          // <ListAllMyBucketsResult>
          //   <Owner>...</Owner>
          //   <Buckets>...</Buckets>
          // </ListAllMyBucketsResult>
          Vector buckets = null;
          Identity owner = null;
          // Each loop of this shape ends when nextTag reaches the end tag of the element being
          // processed.
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Owner".equals(element))
                  owner = processOwner();
              else if ("Buckets".equals(element))
                  buckets = processBuckets();
              else
                  skip(parser);
          }
          // The owner is applied after the loop, so Owner and Buckets may come in either order.
          // Without a Buckets element the result is null; with an empty one it is an empty Vector.
          if (owner != null && buckets != null)
          {
              for (int i = buckets.size(); --i >= 0;)
                  ((Bucket) buckets.elementAt(i)).setOwner(owner);
          }
          return buckets;
      }
  
      private Identity processOwner() throws IOException, XmlPullParserException
      {
          // <Owner>
          //   <ID>...</ID>
          //   <DisplayName>...</DisplayName>
          // </Owner>
          Identity owner = new Identity();
          // A missing ID or DisplayName leaves that field unset; any other child is skipped.
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("ID".equals(element))
                  owner.setId(getText(parser));
              else if ("DisplayName".equals(element))
                  owner.setDisplayName(getText(parser));
              else
                  skip(parser);
          }
          return owner;
      }
  
      private Vector processBuckets() throws IOException, XmlPullParserException
      {
          // <Buckets>
          //   <Bucket>...</Bucket>+
          // </Buckets>
          Vector buckets = new Vector();
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Bucket".equals(element))
                  buckets.addElement(processBucket());
              else
                  skip(parser);
          }
          return buckets;
      }
  
      private Bucket processBucket() throws IOException, XmlPullParserException
      {
          // <Bucket>
          //   <Name>...</Name>
          //   <CreationDate>...</CreationDate>
          // </Bucket>
          Bucket bucket = new Bucket();
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Name".equals(element))
                  bucket.setName(getText(parser));
              else if ("CreationDate".equals(element))
              {
                  // getText has already reached </CreationDate> before the date is parsed, so a
                  // bad date leaves the date unset without knocking the loop out of step.
                  try
                  {
                      bucket.setCreationDate(Strings.parseISO8601Date(getText(parser)));
                  }
                  catch (IllegalArgumentException ignore) {} // just leave null
              }
              else
                  skip(parser);
          }
          return bucket;
      }
  }

  /**
   * Builds a Vector of Permission grants from an AccessControlPolicy document and gives each grant
   * the policy owner.
   */
  private static final class AccessControlPolicyParser
  {
      private XmlPullParser parser;
  
      AccessControlPolicyParser(XmlPullParser parser)
      {
          this.parser = parser;
      }
  
      Vector parse() throws IOException, XmlPullParserException
      {
          return processAccessControlPolicy();
      }
  
      private Vector processAccessControlPolicy() throws IOException, XmlPullParserException
      {
          // <AccessControlPolicy>
          //   <Owner>...</Owner>
          //   <AccessControlList>...</AccessControlList>
          // </AccessControlPolicy>
          Vector grants = null;
          Identity owner = null;
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Owner".equals(element))
                  owner = processIdentity();
              else if ("AccessControlList".equals(element))
                  grants = processAccessControlList();
              else
                  skip(parser);
          }
          // As with buckets, the owner is applied after the loop, and the result is null when no
          // AccessControlList element is present.
          if (owner != null && grants != null)
          {
              for (int i = grants.size(); --i >= 0;)
                  ((Permission) grants.elementAt(i)).setOwner(owner);
          }
          return grants;
      }
      
      /**
       * Used both for Owner and for each Grantee; only ID and DisplayName are kept, and other
       * child elements are skipped.
       */
      private Identity processIdentity() throws IOException, XmlPullParserException
      {
          // <Owner>
          //   <ID>...</ID>
          //   <DisplayName>...</DisplayName>
          // </Owner>
          Identity owner = new Identity();
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("ID".equals(element))
                  owner.setId(getText(parser));
              else if ("DisplayName".equals(element))
                  owner.setDisplayName(getText(parser));
              else
                  skip(parser);
          }
          return owner;
      }

      private Vector processAccessControlList() throws IOException, XmlPullParserException
      {
          // <AccessControlList>
          //   <Grant>...</Grant>+
          // </AccessControlList>
          Vector grants = new Vector();
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              if ("Grant".equals(parser.getName()))
                  grants.addElement(processGrant());
              else
                  skip(parser);
          }
          return grants;
      }

      /**
       * The permission is stored as its raw text, e.g. FULL_CONTROL.
       */
      private Permission processGrant() throws IOException, XmlPullParserException
      {
          // <Grant>
          //   <Grantee>...</Grantee>
          //   <Permission>FULL_CONTROL</Permission>
          // </Grant>
          Permission perm = new Permission();
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Grantee".equals(element))
                  perm.setGrantee(processIdentity());
              else if ("Permission".equals(element))
                  perm.setValue(getText(parser));
              else
                  skip(parser);
          }
          return perm;
      }
  }

  /**
   * Fills a MultipartUploadContext with the bucket, key and upload id. Absent elements leave their
   * fields unset, but an object is always returned.
   */
  private static final class InitiateMultipartUploadResultParser
  {
      private XmlPullParser parser;
  
      InitiateMultipartUploadResultParser(XmlPullParser parser)
      {
          this.parser = parser;
      }
  
      MultipartUploadContext parse() throws IOException, XmlPullParserException
      {
          return processInitiateMultipartUploadResult();
      }
  
      private MultipartUploadContext processInitiateMultipartUploadResult() throws IOException, XmlPullParserException
      {
          // <InitiateMultipartUploadResult>
          //   <Bucket>...</Bucket>
          //   <Key>...</Key>
          //   <UploadId>...</UploadId>
          // </InitiateMultipartUploadResult>
          MultipartUploadContext context = new MultipartUploadContext();
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Bucket".equals(element))
                  context.setBucket(getText(parser));
              else if ("Key".equals(element))
                  context.setKey(getText(parser));
              else if ("UploadId".equals(element))
                  context.setUploadId(getText(parser));
              else
                  skip(parser);
          }
          return context;
      }
  }
  
  /**
   * Fills a MultipartUploadResult with location, bucket, key and ETag; absent elements leave their
   * fields unset.
   */
  private static final class CompleteMultipartUploadResultParser
  {
      private XmlPullParser parser;
  
      CompleteMultipartUploadResultParser(XmlPullParser parser)
      {
          this.parser = parser;
      }
  
      MultipartUploadResult parse() throws IOException, XmlPullParserException
      {
          return processCompleteMultipartUploadResult();
      }
  
      private MultipartUploadResult processCompleteMultipartUploadResult() throws IOException, XmlPullParserException
      {
          // <CompleteMultipartUploadResult>
          //   <Location>...</Location>
          //   <Bucket>...</Bucket>
          //   <Key>...</Key>
          //   <ETag>...</ETag>
          // </CompleteMultipartUploadResult>
          MultipartUploadResult result = new MultipartUploadResult();
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Location".equals(element))
                  result.setLocation(getText(parser));
              else if ("Bucket".equals(element))
                  result.setBucket(getText(parser));
              else if ("Key".equals(element))
                  result.setKey(getText(parser));
              else if ("ETag".equals(element))
                  result.setETag(getText(parser));
              else
                  skip(parser);
          }
          return result;
      }
  }

  /**
   * Fills an S3Error by assigning its public fields directly.
   */
  private static final class ErrorParser
  {
      private XmlPullParser parser;
  
      ErrorParser(XmlPullParser parser)
      {
          this.parser = parser;
      }
  
      S3Error parse() throws IOException, XmlPullParserException
      {
          return processError();
      }
  
      private S3Error processError() throws IOException, XmlPullParserException
      {
          // <Error>
          //   <Code>...</Code>
          //   <Message>...</Message>
          //   <Resource>...</Resource>
          //   <RequestId>...</RequestId>
          //   <HostId>...</HostId>
          // </Error>
          S3Error err = new S3Error();
          // Unknown children are skipped, and any of the five fields that does not appear stays
          // null.
          while (parser.nextTag() == XmlPullParser.START_TAG)
          {
              String element = parser.getName();
              if ("Code".equals(element))
                  err.code = getText(parser);
              else if ("Message".equals(element))
                  err.message = getText(parser);
              else if ("Resource".equals(element))
                  err.resource = getText(parser);
              else if ("RequestId".equals(element))
                  err.requestId = getText(parser);
              else if ("HostId".equals(element))
                  err.hostId = getText(parser);
              else
                  skip(parser);
          }
          return err;
      }
  }
}
