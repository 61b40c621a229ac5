// An example caller of SiteBuilderService:
//   LinkSite TOKEN TOKEN_SECRET beta|prod TRIES verify DOMAIN FILENAME
//   LinkSite TOKEN TOKEN_SECRET beta|prod TRIES link SUBDOMAIN DOMAIN LINK_TOKEN

import com.google.sitebuilder.SiteBuilderService;

public class LinkSite {

  public static void main(String[] args) {
    SiteBuilderService service = new SiteBuilderService(args[0], args[1], "beta".equals(args[2]));
    service.setRetry(Integer.parseInt(args[3]));
    if ("verify".equals(args[4])) {
      try {
        System.out.println(service.getVerificationToken(args[5], args[6]));
      } catch (SiteBuilderService.GetVerificationTokenException e) {
        System.out.println(e.getMessage());
        System.exit(1);
      }
    } else {
      System.out.println(service.link(args[5], args[6], args[7]));
    }
  }
}
