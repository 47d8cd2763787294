#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class paths (androidx.test's on the tests' alone) and makes R and the resource
# apk with Debian's aapt, then tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=""
for a in $(find $t/aar -name '*.aar' | sort)
do
	d=${a%.aar}
	rm -rf $d
	unzip -q -o $a -d $d
	case $a in
	$t/aar/androidx/*) unzip -q -o $d/classes.jar -d $t/test-classes ;;
	*) unzip -q -o $d/classes.jar -d $t/classes ;;
	esac
	if [ -d $d/res ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
	--extra-packages asia.remix.library:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
	-F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
	$PWD/src/main/AndroidManifest.xml $t/resources.ap_ asia.remix.ablauncherfree \
	> $t/test-classes/com/android/tools/test_config.properties
