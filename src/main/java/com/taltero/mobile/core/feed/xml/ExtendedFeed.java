/*
 * Data model that adds eight RequestBuilder fields for item-level nodes on top of BaseFeed, which
 * receives six more builders. The full constructor stores the given references unchecked. The
 * no-argument constructor gives each of the eight fields its own fresh RequestBuilder, so an
 * instance made that way has no null nodes.
 */
package com.taltero.mobile.core.feed.xml;

/**
 * 拡張されたフィードのデータモデルです。
 */
public final class ExtendedFeed extends BaseFeed {
  
  private RequestBuilder titleNode;
  
  private RequestBuilder linkNode;
  
  private RequestBuilder descriptionNode;
  
  private RequestBuilder pubDateNode;
  
  private RequestBuilder authorNode;
  
  private RequestBuilder categoryNode;
  
  private RequestBuilder enclosureNode;
  
  private RequestBuilder guidNode;
  
  public RequestBuilder getLinkNode()
  {
    return linkNode;
  }

  public RequestBuilder getDescriptionNode()
  {
    return descriptionNode;
  }

  public RequestBuilder getPubDateNode()
  {
    return pubDateNode;
  }

  public RequestBuilder getAuthorNode()
  {
    return authorNode;
  }

  public RequestBuilder getEnclosureNode()
  {
    return enclosureNode;
  }

  public RequestBuilder getGuidNode()
  {
    return guidNode;
  }

  /**
   * Argument order matters. The first five arguments and the last one are forwarded to BaseFeed.
   * titleNodeObj through guidObj fill this class's fields in declaration order. Null arguments are
   * stored as they are.
   */
  public ExtendedFeed(RequestBuilder titleObj
                    ,RequestBuilder recordObj
                    ,RequestBuilder idObj
                    ,RequestBuilder versionObj
                    ,RequestBuilder countObj
                    ,RequestBuilder titleNodeObj
                    ,RequestBuilder linkObj
                    ,RequestBuilder descriptionObj
                    ,RequestBuilder dateObj
                    ,RequestBuilder authorObj
                    ,RequestBuilder categoryObj
                    ,RequestBuilder enclosureObj
                    ,RequestBuilder guidObj
                    ,RequestBuilder deletedObj)
  {
    super(titleObj,recordObj,idObj,versionObj,countObj,deletedObj);
    titleNode = titleNodeObj;
    linkNode = linkObj;
    descriptionNode = descriptionObj;
    pubDateNode = dateObj;
    authorNode = authorObj;
    categoryNode = categoryObj;
    enclosureNode = enclosureObj;
    guidNode = guidObj;
  }
  
  /**
   * Produces an all-empty instance, which is what ListParseHandler.awaitExtendedFeed returns when
   * no result arrives within its wait.
   */
  public ExtendedFeed()
  {
    super();
    titleNode = new RequestBuilder();
    linkNode = new RequestBuilder();
    descriptionNode = new RequestBuilder();
    pubDateNode = new RequestBuilder();
    authorNode = new RequestBuilder();
    categoryNode = new RequestBuilder();
    enclosureNode = new RequestBuilder();
    guidNode = new RequestBuilder();
  }


}
