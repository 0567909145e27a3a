#!/bin/sh
# Stand-in for the Office conversion tool (OfficeTool.exe): hands on to LibreOffice (soffice) where installed.
#   detect APP     exit 0 when soffice is found, 3 when not (APP: word, excel, powerpoint)
#   verify APP     exit 0 when soffice starts, 1 when not
#   convert SRC DST  converts SRC to the PDF DST; exit 0 on success, 2 on failure
# Wrong use exits 1. SOFFICE names another soffice binary.
SOFFICE="${SOFFICE:-soffice}"
command -v "$SOFFICE" >/dev/null 2>&1 || SOFFICE=libreoffice

case "$1" in
  detect)
    [ $# -eq 2 ] || exit 1
    command -v "$SOFFICE" >/dev/null 2>&1 && exit 0
    echo "LibreOffice not installed" >&2
    exit 3 ;;
  verify)
    [ $# -eq 2 ] || exit 1
    "$SOFFICE" --headless --version && exit 0
    exit 1 ;;
  convert)
    [ $# -eq 3 ] || exit 1
    [ -f "$2" ] || { echo "no such file: $2" >&2; exit 2; }
    out=$(mktemp -d) || exit 2
    # A private profile, so a running LibreOffice does not take the request over.
    "$SOFFICE" -env:UserInstallation="file://$out/profile" --headless --convert-to pdf --outdir "$out" "$2"
    base=$(basename "$2"); pdf="$out/${base%.*}.pdf"
    if [ -s "$pdf" ] && mv -f "$pdf" "$3"; then rc=0; else echo "conversion failed: $2" >&2; rc=2; fi
    rm -rf "$out"
    exit $rc ;;
  *)
    echo "usage: $0 detect|verify APP | convert SRC DST" >&2
    exit 1 ;;
esac
