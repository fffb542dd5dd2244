/*
 * Builds the localized text for the AppKey promotion. The static createPromoText starts from
 * English strings, replaces all four when the default locale's language matches one of twelve
 * codes, and returns them in a new PromoText.
 */
package com.calbevan.sdk;

import java.util.Locale;

public class PromoTextBuilder {

	public String cacheKey = null;
	public String[] headers = null;
	public String[] cookies = null;
	NanoGATracker tracker; 

	public PromoTextBuilder() {
	}

	public PromoTextBuilder(NanoGATracker tracker) {
		this.cacheKey = null;
		this.headers = null;
		this.cookies = null;
	}

	/**
	 * Each call allocates a fresh PromoText, so a caller may change its fields without affecting
	 * later calls. The message keeps its %s placeholder unfilled, so the caller must format it
	 * before showing it, e.g. String.format(promo.message, name).
	 */
	public static PromoText createPromoText() {

		// English defaults, kept whenever the language matches none of the branches below, e.g.
		// for en, it or ja.
		String titleText = "Free with AppKey!";
		String messageText = "Unlock %s for free with AppKey. Get it now and unlock free premium content in many other great apps as well.";
		String actionText = "Get AppKey";
		String closeText = "Close";

		// Only the language part of the locale is read, so the region is ignored. pt_BR and pt_PT
		// both get the Portuguese text, and zh_CN and zh_TW get the same Chinese text. Locale
		// stores language codes in lowercase, which matches the lowercase literals below.
		String languageCode = Locale.getDefault().getLanguage();

		// Branches are tried in order and only the first match applies. Each branch replaces all
		// four strings together, so a matched language never mixes its own text with English; e.g.
		// de_DE yields "de" and the German set.
		if ("fr".equals(languageCode)) {
			titleText = "Mise à niveau gratuite ! Il vous suffit de vous procurer AppKey";
			messageText = "AppKey débloquera %s de manière entièrement gratuite ! De plus, en ayant AppKey, vous recevrez aussi de supers trucs sur d'autres applications. Apprenez-en plus maintenant. Cela ne prend qu'une minute.";
			actionText = "Télécharger AppKey";
			closeText = "Fermer";
		}
		else if ("pt".equals(languageCode)) {
			titleText = "Atualize gratuitamente! É só baixar o AppKey";
			messageText = "O AppKey irá desbloquear %s totalmente de graça! Além disso, tendo o AppKey você consegue coisas fantásticas em outros aplicativos também. Saiba mais agora. Leva só um minuto.";
			actionText = "Baixe o AppKey";
			closeText = "Fechar";
		}
		else if ("ko".equals(languageCode)) {
			titleText = "무료 업그레이드! AppKey 획득";
			messageText = "AppKey는 완전 무료로 %s 을 잠금 해제합니다! 게다가 AppKey를 얻음으로써 다른 앱의 좋은 기능도 얻을 수 있습니다. 지금 자세히 알아보십시오. 몇 분 안 걸립니다.";
			actionText = "AppKey 획득";
			closeText = "닫기";
		}
		else if ("th".equals(languageCode)) {
			titleText = "อัปเกรดฟรี! เพียงโหลด AppKey";
			messageText = "AppKey จะปลดล็อก %s ฟรีโดยสมบูรณ์! ยิ่งไปกว่านั้น โดยการใช้ AppKey คุณจะได้รับสิ่งยอดเยี่ยมจากแอปตัวอื่นๆ ด้วย ศึกษาเพิ่มเติมเดี๋ยวนี้เลย ใช้เวลาเพียงนาทีเดียวเท่านั้น";
			actionText = "โหลด AppKey";
			closeText = "ปิด";
		}
		else if ("zh".equals(languageCode)) {
			titleText = "免费升级！只需获得AppKey";
			messageText = "AppKey将免费解锁 %s！此外，有了AppKey，您还将获得其他应用程序的卓越功能。立刻了解详情。只需很短的时间。";
			actionText = "获得AppKey";
			closeText = "关闭";
		}
		else if ("tr".equals(languageCode)) {
			titleText = "Ücretsiz yükselt! AppKey’i hemen al ";
			messageText = "AppKey, %s ücretsiz açacaktır! Ayrıca AppKey’e sahip olarak, diğer uygulamalardaki harika şeylere de sahip olacaksın. Şimdi daha fazlasını öğren. Sadece birkaç dakika sürer.";
			actionText = "AppKey’i indir";
			closeText = "Kapat";
		}
		else if ("es".equals(languageCode)) {
			titleText = "¡Actualízate gratis! Consigue AppKey";
			messageText = "¡AppKey desbloqueará %s totalmente gratis! Además, al tener AppKey también conseguirás cosas geniales en otras aplicaciones. Infórmate más ya. Solo se tarda un minuto.";
			actionText = "Conseguir AppKey";
			closeText = "Cerrar";
		}
		else if ("de".equals(languageCode)) {
			titleText = "Gratis-Upgrade! Ganz einfach mit AppKey";
			messageText = "AppKey schaltet %s vollkommen gratis frei! Mit AppKey haben Sie außerdem Zugang zu tollen Sachen auf anderen Apps. Erfahren Sie jetzt mehr. Es dauert nur eine Minute.";
			actionText = "AppKey holen";
			closeText = "Schließen";
		}
		else if ("ru".equals(languageCode)) {
			titleText = "Бесплатно последняя версия! Только скачайте AppKey";
			messageText = "AppKey откроет %s апсолютно бесплатно. Кроме того, имея AppKey вы получите дополнительно много других приложений. Ознакомтесь сейчас. Это займет толькоодно мгновение.";
			actionText = "Скачайте AppKey";
			closeText = "Закройте";
		}
		else if ("ar".equals(languageCode)) {
			titleText = "ترقية التطبيق مجانا! فقط احصل على مفتاح التطبيق";
			messageText = "مفتاح التطبيق سوف يفتح %s من محتويات التطبيق مجانا! بالإضافة الى ذلك من خلال وجود مفتاح التطبيق ستحصل على محتويات عظيمة وتطبيقات أخرى رائعة. تعلم المزيد الان. لن يستغرق الامر سوى دقيقة واحدة.";
			actionText = "احصل على مفتاح التطبيق";
			closeText = "أغلق";
		}
		else if ("da".equals(languageCode)) {
			titleText = "Opgrader gratis! Med AppKey";
			messageText = "AppKey åbner %s helt gratis! Plus, med AppKey får du også fantastiske ting, i andre apps. Læs mere. Det tager kun et øjeblik.";
			actionText = "Hent AppKey";
			closeText = "Luk";
		}
		else if ("sw".equals(languageCode)) {
			titleText = "Upgrade kwa bure! Na AppKey";
			messageText = "AppKey inafungua %s bure kabisa! Plus, na AppKey unapata pia vitu vingine vizuri kutoka kwa programu nyingine. Soma zaidi. Inachukua muda mfupi tu.";
			actionText = "Pata AppKey";
			closeText = "Funga";
		}
		// Copy the chosen strings into the holder; without these assignments every field of the
		// returned object would stay null.
		PromoText promoText = new PromoText();
		promoText.title = titleText;
		promoText.message = messageText;
		promoText.actionLabel = actionText;
		promoText.closeLabel = closeText;
		return promoText;
	}
}
