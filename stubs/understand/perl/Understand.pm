# Stand-in for the Understand host's perl API (the host cannot be had here). It serves only the
# calls the scripts in scripts/understand make, from a small JSON file given in place of a .udb:
#   { "files": [ { "name": "src/A.java", "kind": "Java File", "CountLineCode": 12 } ],
#     "refs":  [ { "file": "src/A.java", "line": 7, "kind": "Call", "scope": "A.run",
#                  "ent": "B.go", "entFile": "src/B.java", "entLine": 3 } ] }
# A ref's "scope" is an entity defined in the ref's file; its "ent" is an entity defined in
# "entFile" at "entLine" (no "entFile": an unresolved entity with no definition).
package Understand;

use strict;
use warnings;
use JSON::PP;

sub open {
    my ($path) = @_;
    my $fh;
    CORE::open($fh, '<:raw', $path) or return (undef, 'DBUnableOpen');
    local $/;
    my $data = eval { JSON::PP->new->decode(<$fh>) };
    close $fh;
    return (undef, 'DBCorrupt') unless ref $data eq 'HASH';
    return (Understand::Db->new($data), undef);
}

package Understand::Db;

sub new {
    my ($class, $data) = @_;
    my $self = bless { files => [], ents => {} }, $class;
    for my $f (@{ $data->{files} || [] }) {
        my $ent = Understand::Ent->new($f->{name}, $f->{kind} || 'File', undef);
        $ent->{metrics} = { CountLineCode => $f->{CountLineCode} };
        $ent->{filerefs} = [];
        push @{ $self->{files} }, $ent;
        $self->{ents}{ $f->{name} } = $ent;
    }
    for my $r (@{ $data->{refs} || [] }) {
        my $file = $self->{ents}{ $r->{file} };
        my $scope = $self->_ent($r->{scope}, $file, $r->{line});
        my $ent = $self->_ent($r->{ent}, $r->{entFile} && $self->{ents}{ $r->{entFile} }, $r->{entLine});
        push @{ $file->{filerefs} }, Understand::Ref->new($r->{kind}, $ent, $scope, $file, $r->{line});
    }
    return $self;
}

sub _ent {
    my ($self, $name, $file, $line) = @_;
    return $self->{ents}{$name} ||= Understand::Ent->new($name, 'Entity',
        $file && Understand::Ref->new('Definein', $file, undef, $file, $line));
}

# Only the file entities are served, whatever the kind filter asks beyond "file".
sub ents { return @{ $_[0]{files} } }

sub close { }

package Understand::Ent;

sub new {
    my ($class, $name, $kind, $definein) = @_;
    return bless { name => $name, kind => $kind, definein => $definein }, $class;
}

sub name     { $_[0]{name} }
sub longname { $_[0]{name} }
sub relname  { $_[0]{name} }
sub kindname { $_[0]{kind} }
sub metric   { $_[0]{metrics}{ $_[1] } }
sub filerefs { @{ $_[0]{filerefs} || [] } }

# Only "definein" is served.
sub ref { $_[0]{definein} }

package Understand::Ref;

sub new {
    my ($class, $kind, $ent, $scope, $file, $line) = @_;
    return bless { kind => $kind, ent => $ent, scope => $scope, file => $file, line => $line }, $class;
}

sub kindname { $_[0]{kind} }
sub ent      { $_[0]{ent} }
sub scope    { $_[0]{scope} }
sub file     { $_[0]{file} }
sub line     { $_[0]{line} }

1;
