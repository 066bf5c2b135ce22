#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AAR libraries (copied to target/aars-*) onto the
# class paths and their res/ for aapt, then makes R for the app and each library that reads its
# own R, and target/resources.ap_ (resources and assets) for Robolectric.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=(-S src/main/res)
PKGS=""
for AAR in "$T"/aars-test/*.aar; do
	NAME=$(basename "$AAR" .aar)
	OUT="$T/test-classes"
	[ -f "$T/aars-main/$NAME.aar" ] && OUT="$T/classes"
	DIR="$T/aar/$NAME"
	unzip -qo "$AAR" -d "$DIR"
	for JAR in "$DIR"/classes.jar "$DIR"/libs/*.jar; do
		[ -f "$JAR" ] && unzip -qo "$JAR" -d "$OUT" -x 'META-INF/*'
	done
	if [ "$OUT" = "$T/classes" ] && [ -s "$DIR/R.txt" ]; then
		if [ -d "$DIR/res" ]; then
			# aapt v1 does not read aapt2's short <id name="x"/>
			find "$DIR/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
			RES+=(-S "$DIR/res")
		fi
		PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)
		PKGS="$PKGS${PKGS:+:}$PKG"
	fi
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -F "$T/resources.ap_" \
	-M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS"
