#!/usr/bin/env bash
# Stands in for Apple's certificate authority (the root and the Developer ID intermediate that developer certificates
# chain to), which can't be had here. Uses openssl.
#   apple-ca.sh init <target dir>: makes a root and an intermediate in <target>/apple-ca and bundles both as the resource
#     <target>/classes/hydraulic/conveyor/mac/apple-ca.pem that AppleCertificateUtilities reads.
#   apple-ca.sh issue <target dir> <csr> <team id> <certificate out>: the intermediate issues a Developer ID Application
#     certificate for the CSR's key, with the team ID as organisational unit, as Apple's developer portal does.
set -euo pipefail
ca="$2/apple-ca"
case "$1" in
init)
    mkdir -p "$ca" "$2/classes/hydraulic/conveyor/mac"
    cd "$ca"
    openssl req -x509 -newkey rsa:2048 -nodes -keyout root.key -out root.pem -days 3650 -subj "/CN=Apple Root CA/OU=Apple Certification Authority/O=Apple Inc./C=US" 2> /dev/null
    openssl req -new -newkey rsa:2048 -nodes -keyout intermediate.key -out intermediate.csr -subj "/CN=Developer ID Certification Authority/OU=Apple Certification Authority/O=Apple Inc./C=US" 2> /dev/null
    printf 'basicConstraints=critical,CA:true,pathlen:0\nkeyUsage=critical,keyCertSign,cRLSign\n' > ca.ext
    openssl x509 -req -in intermediate.csr -CA root.pem -CAkey root.key -set_serial 2 -days 3650 -extfile ca.ext -out intermediate.pem 2> /dev/null
    cat intermediate.pem root.pem > "$2/classes/hydraulic/conveyor/mac/apple-ca.pem"
    ;;
issue)
    printf 'basicConstraints=critical,CA:false\nkeyUsage=critical,digitalSignature\nextendedKeyUsage=critical,codeSigning\n' > "$ca/developer.ext"
    openssl x509 -req -in "$3" -CA "$ca/intermediate.pem" -CAkey "$ca/intermediate.key" -set_serial "$RANDOM$RANDOM" -days 365 \
        -subj "/UID=$4/CN=Developer ID Application: Example ($4)/OU=$4/O=Example/C=US" -extfile "$ca/developer.ext" -out "$5" 2> /dev/null
    ;;
esac
