/*
 * Mutable holder of String fields for one card record, with no checks or defaults. Any field that
 * is never set, or is absent from the JSON, stays null. id and name can be written but have no
 * getter here. addUser and imageExist can be read but have no setter, so their values come only
 * from deserialization.
 */
package com.valvotec.xlink.model;

/**
 * A business-card record as the records server stores it. Gson names the JSON members after the
 * fields; addUser (who added the record) and imageExist (the stored photo's docId) are the server's.
 */
public class Contact
{
  private String id;
  private String name;
  /**
   * firstName and surName are kept apart from name; the save test expects firstName to hold the
   * upper-cased recognised first name.
   */
  private String firstName;
  private String surName;
  private String title;
  private String phoneNumber;
  private String phoneNumber2;
  private String email;
  private String faxNumber;
  private String webSiteAddress;
  private String tradeName;
  /**
   * All tags share one string; the save test expects "&a&b&" for chips a and b, each tag closed by
   * an ampersand after a leading one.
   */
  private String tags;
  private String desc;
  /**
   * The save test expects this to be the logged-in user id, "u1".
   */
  private String addUser;
  /**
   * The tests pass this value to the server's image lookup to fetch the saved photo's bytes.
   */
  private String imageExist;

  public void setId(String id)
  {
    this.id = id;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getFirstName()
  {
    return firstName;
  }

  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }

  public String getSurName()
  {
    return surName;
  }

  public void setSurName(String surName)
  {
    this.surName = surName;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getPhoneNumber()
  {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber)
  {
    this.phoneNumber = phoneNumber;
  }

  public String getPhoneNumber2()
  {
    return phoneNumber2;
  }

  public void setPhoneNumber2(String phoneNumber2)
  {
    this.phoneNumber2 = phoneNumber2;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getFaxNumber()
  {
    return faxNumber;
  }

  public void setFaxNumber(String faxNumber)
  {
    this.faxNumber = faxNumber;
  }

  public String getWebSiteAddress()
  {
    return webSiteAddress;
  }

  public void setWebSiteAddress(String webSiteAddress)
  {
    this.webSiteAddress = webSiteAddress;
  }

  public String getTradeName()
  {
    return tradeName;
  }

  public void setTradeName(String tradeName)
  {
    this.tradeName = tradeName;
  }

  public String getTags()
  {
    return tags;
  }

  public void setTags(String tags)
  {
    this.tags = tags;
  }

  public String getDesc()
  {
    return desc;
  }

  public void setDesc(String desc)
  {
    this.desc = desc;
  }

  public String getAddUser()
  {
    return addUser;
  }

  public String getImageExist()
  {
    return imageExist;
  }
}
